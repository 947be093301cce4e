/*
 * Builds a tree of BookmarkNode values from OFD outline entries, resolving each entry's Goto
 * action to a PdfDestination still in OFD millimetres. map makes two passes over the same entries.
 * collectBookmarkTargets first fills the instance map bookmarkTargets with title-to-destination
 * pairs. toNode then walks the tree again and uses that map when a Goto names a bookmark instead
 * of giving a direct destination. Both passes stop at MAX_DEPTH, and an entry whose target cannot
 * be resolved keeps its title with a null destination and adds a warning.
 */
package org.zallero.converter.pdf.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zallero.core.action.Actions;
import org.zallero.core.action.CT_Action;
import org.zallero.core.action.actionType.OFDAction;
import org.zallero.core.action.actionType.actionGoto.Bookmark;
import org.zallero.core.action.actionType.actionGoto.CT_Dest;
import org.zallero.core.action.actionType.actionGoto.DestType;
import org.zallero.core.action.actionType.actionGoto.Goto;
import org.zallero.core.action.actionType.actionGoto.OFDGotoTarget;
import org.zallero.core.basicStructure.outlines.CT_OutlineElem;

/**
 * OFD 大纲/书签到 PDF 书签树的纯映射组件。
 *
 * <p>本类不直接依赖 PDFBox 数据结构，只返回树形书签模型，方便在无 PDF 写出的环境下测试。</p>
 *
 * <p><b> Actions 解析约定</b>：</p>
 * <ul>
 *   <li>优先读取 {@link CT_OutlineElem#getActions()} 中 {@link Goto} 的 {@code CT_Dest}；</li>
 *   <li>当 {@code Goto} 的目标为 {@link Bookmark} 时，按名称回退到已收集的书签目标；</li>
 *   <li>如 Actions 字段缺失或非法，按安全降级策略保留标题，destination 置 null。</li>
 * </ul>
 */
public final class OutlineMapper implements StructureMapper
{
    /**
     * 最大允许书签嵌套深度（防御恶意递归）。
     */
    public static final int MAX_DEPTH = 32;

    /**
     * Held as passed in, not copied, so mapDest sees the caller's map as it stands at mapping
     * time; keys are page IDs in their toString form.
     */
    private final Map<String, Integer> pageIndexById;
    /**
     * Title-to-destination table shared by both passes. map clears it before each run, so targets
     * from an earlier outline are not reused for the next one.
     */
    private final Map<String, PdfDestination> bookmarkTargets = new HashMap<>();

    /**
     * @param pageIndexById 页对象 ID 字符串 → 文档级 0 起始页码的映射
     */
    public OutlineMapper(Map<String, Integer> pageIndexById)
    {
        if (pageIndexById == null)
        {
            throw new IllegalArgumentException("页对象 ID 到页码的映射不能为空");
        }
        this.pageIndexById = pageIndexById;
    }

    @Override
    public String getName()
    {
        return "OutlineMapper";
    }

    /**
     * 映射 OFD 大纲（顶层条目列表）为 PDF 书签树。
     *
     * @param outlineElems OFD 顶层条目；可为 {@code null}（无大纲时）
     * @return 顶层 {@link BookmarkNode} 列表的映射结果
     */
    public Result<BookmarkNode> map(List<CT_OutlineElem> outlineElems)
    {
        // Null or empty input returns with no warnings and leaves bookmarkTargets untouched.
        if (outlineElems == null || outlineElems.isEmpty())
        {
            return Result.empty();
        }
        bookmarkTargets.clear();
        // Collection has to come before conversion so that a Goto naming a bookmark can find a
        // target declared anywhere in the outline, including after the entry that refers to it.
        collectBookmarkTargets(outlineElems, 0);
        List<String> warnings = new ArrayList<>();
        List<BookmarkNode> nodes = new ArrayList<>(outlineElems.size());
        for (CT_OutlineElem elem : outlineElems)
        {
            BookmarkNode node = toNode(elem, 0, warnings);
            if (node != null)
            {
                nodes.add(node);
            }
        }
        Result<BookmarkNode> result = new Result<>(nodes, warnings);
        // An empty node list, as when every top-level entry is null, still returns the collected
        // warnings.
        return result.isEmpty() ? new Result<>(Collections.emptyList(), warnings) : result;
    }

    /**
     * 首遍收集拥有标题和 CT_Dest 的书签，用于解析
     * {@code Goto(Target=Bookmark=名称)}。
     * 与 {@link #toNode} 一样只下到 {@link #MAX_DEPTH} 层，更深的条目不收集。
     */
    private void collectBookmarkTargets(List<CT_OutlineElem> elems, int depth)
    {
        // Depth 0 is the top level, so levels 0 to 31 are scanned, which matches the truncation in
        // toNode.
        if (depth >= MAX_DEPTH)
        {
            return;
        }
        for (CT_OutlineElem elem : elems)
        {
            if (elem == null)
            {
                continue;
            }
            String title = elem.getTitle();
            // During this pass a bookmark-name target can resolve only to titles already stored,
            // that is, entries earlier in depth-first order.
            PdfDestination dest = resolveActionTarget(elem.getActions(), false);
            if (title != null && dest != null)
            {
                // When titles repeat, the later entry in depth-first order overwrites the earlier
                // one, so a name lookup returns the last match.
                bookmarkTargets.put(title, dest);
            }
            collectBookmarkTargets(elem.getOutlineElems(), depth + 1);
        }
    }

    /**
     * 递归把 {@link CT_OutlineElem} 转成 {@link BookmarkNode}。
     *
     * @param elem    OFD 条目
     * @param depth   当前递归深度（根为 0）
     * @param warnings 映射警告收集
     * @return 映射后的节点；条目为 {@code null} 或深度越界时返回 {@code null}，调用方丢弃
     */
    private BookmarkNode toNode(CT_OutlineElem elem, int depth, List<String> warnings)
    {
        if (elem == null)
        {
            return null;
        }
        // With MAX_DEPTH at 32, an entry at depth 32 is dropped together with its whole subtree,
        // and one warning is added for it.
        if (depth >= MAX_DEPTH)
        {
            warnings.add("大纲嵌套深度超过 " + MAX_DEPTH + "，已截断：" + elem.getTitle());
            return null;
        }
        String title = elem.getTitle();
        if (title == null || title.trim().isEmpty())
        {
            // A null or whitespace-only title is replaced so that the bookmark does not show an
            // empty label.
            title = "未命名书签";
            warnings.add("大纲项缺少标题，已使用默认标题");
        }
        // Unlike the first pass, bookmarkTargets is complete here, so name references resolve
        // against the whole outline.
        PdfDestination dest = resolveActionTarget(elem.getActions(), true);
        if (dest == null)
        {
            warnings.add("大纲项未提供可映射的目标，书签仅保留标题：" + title);
        }
        List<BookmarkNode> children = new ArrayList<>();
        for (CT_OutlineElem child : elem.getOutlineElems())
        {
            BookmarkNode childNode = toNode(child, depth + 1, warnings);
            if (childNode != null)
            {
                children.add(childNode);
            }
        }
        // The expanded flag is passed through as given, so null still means the OFD did not
        // declare it.
        return new BookmarkNode(title, dest, elem.getExpanded(), children);
    }

    /**
     * 从 OFD 动作列表尝试解析目标。
     *
     * @return 命中的目标；未命中或非 {@link Goto} 动作返回 {@code null}
     */
    private PdfDestination resolveActionTarget(Actions actions, boolean targetsCollected)
    {
        if (actions == null)
        {
            return null;
        }
        // Actions are tried in order. The first Goto with a CT_Dest decides the result even if it
        // maps to null, while an unresolved bookmark name lets the loop go on to the next action.
        for (CT_Action ctAction : actions.getActions())
        {
            if (ctAction == null)
            {
                continue;
            }
            OFDAction action = ctAction.getAction();
            if (!(action instanceof Goto))
            {
                continue;
            }
            try
            {
                OFDGotoTarget target = ((Goto) action).getTarget();
                if (target instanceof CT_Dest)
                {
                    return mapDest((CT_Dest) target);
                }
                if (target instanceof Bookmark)
                {
                    PdfDestination referenced = bookmarkTargets.get(
                            ((Bookmark) target).getBookmarkName());
                    if (referenced != null)
                    {
                        return referenced;
                    }
                }
            }
            catch (RuntimeException ignore)
            {
                // 非法 Goto 忽略，避免单个动作致整书签失败
            }
        }
        // Reached when no action yields a destination; toNode then keeps only the title.
        return null;
    }

    /**
     * 将 {@link CT_Dest} 映射为 {@link PdfDestination}（仍以 OFD mm 坐标为主），
     * 调用方需在写盘前通过 {@link PdfDestination#toPdfCoordinates(double, double)} 切换坐标。
     */
    private PdfDestination mapDest(CT_Dest dest)
    {
        if (dest == null || dest.getType() == null)
        {
            return null;
        }
        // The page ID is looked up by its string form, and an ID missing from pageIndexById drops
        // the destination rather than pointing it at another page.
        Integer pageIndex = dest.getPageID() == null
                ? null
                : pageIndexById.get(dest.getPageID().toString());
        if (pageIndex == null)
        {
            return null;
        }
        // A destination type outside the five handled cases gives null, so the bookmark keeps its
        // title without a target.
        PdfDestination.Type pdfType = toPdfType(dest.getType());
        if (pdfType == null)
        {
            return null;
        }
        return PdfDestination.ofdMm(pdfType, pageIndex,
                dest.getLeft(), dest.getTop(),
                dest.getRight(), dest.getBottom(),
                dest.getZoom());
    }

    /**
     * 把 OFD {@link DestType} 映射到 {@link PdfDestination.Type}。
     */
    public static PdfDestination.Type toPdfType(DestType type)
    {
        if (type == null)
        {
            return null;
        }
        // Each handled OFD type maps to the PDF type of the same meaning, and any other constant
        // falls through to null.
        switch (type)
        {
            case XYZ:
                return PdfDestination.Type.XYZ;
            case Fit:
                return PdfDestination.Type.FIT;
            case FitH:
                return PdfDestination.Type.FIT_H;
            case FitV:
                return PdfDestination.Type.FIT_V;
            case FitR:
                return PdfDestination.Type.FIT_R;
            default:
                return null;
        }
    }

    /**
     * 书签树节点（不可变）。
     */
    public static final class BookmarkNode
    {
        private final String title;
        private final PdfDestination destination;
        private final Boolean expanded;
        private final List<BookmarkNode> children;

        public BookmarkNode(String title,
                            PdfDestination destination,
                            Boolean expanded,
                            List<BookmarkNode> children)
        {
            this.title = title;
            this.destination = destination;
            this.expanded = expanded;
            // The children list is copied, so later changes to the caller's list do not alter this
            // node; null becomes an empty list.
            this.children = children == null
                    ? new ArrayList<>()
                    : new ArrayList<>(children);
        }

        public String getTitle()
        {
            return title;
        }

        /**
         * @return 可空；为空时书签仅保留标题，点击无动作
         */
        public PdfDestination getDestination()
        {
            return destination;
        }

        /**
         * @return 是否默认展开；OFD 未声明时为 {@code null}
         */
        public Boolean getExpanded()
        {
            return expanded;
        }

        /**
         * @return 子书签（不可变视图）
         */
        public List<BookmarkNode> getChildren()
        {
            // Wraps the internal copy, so callers can read the children but not add or remove any.
            return Collections.unmodifiableList(children);
        }

        /**
         * 扁平化为“层级-标题-目标”记录列表，便于测试断言书签树。
         */
        public void flatten(int depth, List<String> out)
        {
            // Writes one line per node in depth-first order. For example, a child titled "Intro"
            // at depth 1 targeting page index 2 gives "1:Intro->p2", and the same child without a
            // destination gives "1:Intro".
            out.add(depth + ":" + title + (destination == null ? "" : "->p" + destination.getPageIndex()));
            for (BookmarkNode child : children)
            {
                child.flatten(depth + 1, out);
            }
        }

        @Override
        public String toString()
        {
            return "BookmarkNode{"
                    + title
                    + ", dest=" + destination
                    + ", children=" + children.size()
                    + '}';
        }
    }
}
