/*
 * Normalizes OFD page annotations into AnnotationTarget values. map drops hidden entries and gives
 * untyped ones a default type. For each annotation it then derives a boundary box (appearance
 * first, then the bounding box of action region areas) and the first usable action, collecting
 * warnings instead of throwing. Goto actions resolve through the two lookup maps passed to the
 * constructor: page object IDs to page indexes, and bookmark names to destinations.
 * AnnotationTarget then turns its millimetre box into a PDF rectangle in points, flipping Y
 * against a page height the caller supplies.
 */
package org.zallero.converter.pdf.structure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.zallero.converter.pdf.CoordSystem;
import org.zallero.core.action.Actions;
import org.zallero.core.action.CT_Action;
import org.zallero.core.action.actionType.GotoA;
import org.zallero.core.action.actionType.OFDAction;
import org.zallero.core.action.actionType.Sound;
import org.zallero.core.action.actionType.URI;
import org.zallero.core.action.actionType.actionGoto.Bookmark;
import org.zallero.core.action.actionType.actionGoto.CT_Dest;
import org.zallero.core.action.actionType.actionGoto.Goto;
import org.zallero.core.action.actionType.actionGoto.OFDGotoTarget;
import org.zallero.core.action.actionType.actionMovie.Movie;
import org.zallero.core.annotation.pageannot.Annot;
import org.zallero.core.annotation.pageannot.AnnotType;
import org.zallero.core.annotation.pageannot.Appearance;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.graph.tight.CT_Area;
import org.zallero.core.graph.tight.method.Command;
import org.zallero.core.graph.tight.method.CubicBezier;
import org.zallero.core.graph.tight.method.Line;
import org.zallero.core.graph.tight.method.Move;
import org.zallero.core.graph.tight.method.QuadraticBezier;

/**
 * 注释（Annotations）映射：OFD 页面注释 → PDF 注释对象的<b>高层中间表示</b>。
 *
 * <p>本映射器<b>只做"OFD 注释 → 描述"的规范化</b>，不直接操作 PDF 库：
 * <ul>
 *   <li>边界框（Boundary）优先取外观 {@link Appearance#getBoundary()}，没有时取动作区域的外接矩形，
 *       都没有则为零盒。</li>
 *   <li>PDF 注释类型：{@code Highlight→Highlight / Link→Link / 其余（含 Watermark / 未设）→ Stamp}。</li>
 *   <li>动作：取 {@link CT_Action} 的 {@link OFDAction}——
 *       {@link URI} → URI 动作、{@link GotoA} → 附件动作、{@link Goto} → 页面目标或书签目标。
 *       {@link Sound} / {@link Movie} 动作不支持 → 丢弃 + 警告。</li>
 * </ul>
 *
 * <p>单条注释的动作解析失败只记警告跳过，不中断整体转换。
 */
public final class AnnotationMapper implements StructureMapper {

    /** OFD 页对象 ID → 页码索引，用于 Goto 按 ID 找目标页。 */
    private final Map<String, Integer> pageIndexById;
    /** 书签名 → 目标，用于 Bookmark 引用解析。 */
    private final Map<String, PdfDestination> bookmarkTargets;

    /**
     * The page map is required because Goto destinations are resolved through it; a null bookmark
     * map becomes an empty one, so bookmark lookups simply miss. Both maps are stored as given,
     * without copying, so later changes by the caller are seen here.
     */
    public AnnotationMapper(Map<String, Integer> pageIndexById,
                            Map<String, PdfDestination> bookmarkTargets) {
        if (pageIndexById == null) {
            throw new IllegalArgumentException("页对象 ID 到页码的映射不能为空");
        }
        this.pageIndexById = pageIndexById;
        this.bookmarkTargets = bookmarkTargets == null
                ? Collections.<String, PdfDestination>emptyMap() : bookmarkTargets;
    }

    @Override
    public String getName() {
        return "AnnotationMapper";
    }

    /**
     * Null entries are dropped without a warning, while hidden and untyped ones are reported. The
     * remaining annotations keep their input order.
     */
    public StructureMapper.Result<AnnotationTarget> map(List<Annot> annots) {
        if (annots == null || annots.isEmpty()) {
            return StructureMapper.Result.empty();
        }
        List<AnnotationTarget> out = new ArrayList<>(annots.size());
        List<String> warns = new ArrayList<>();
        for (Annot annot : annots) {
            if (annot == null) {
                continue;
            }
            // A missing ID is recorded as "?" in both the warnings and the target, so several
            // annotations without IDs end up sharing that ID.
            String id = annot.getID() == null ? "?" : annot.getID().toString();
            // Visible 缺省视为可见；仅显式声明不可见时跳过。
            if (Boolean.FALSE.equals(annot.getVisible())) {
                warns.add("注释声明为不可见，已跳过：ID=" + id);
                continue;
            }
            // 类型缺失时按 Watermark 外观处理。
            AnnotType ofdType = annot.getType();
            if (ofdType == null) {
                warns.add("注释缺少类型，按 Watermark 外观处理：ID=" + id);
                ofdType = AnnotType.Watermark;
            }

            // The boundary and the action are computed independently, and each re-reads the
            // Actions element through actionsOf.
            ST_Box boundary = boundaryOf(annot);
            PdfAction action = mapAction(annot, id, warns);
            out.add(new AnnotationTarget(id, ofdType, boundary, annot.getAppearance(),
                    action, annot.getRemark()));
        }
        return new StructureMapper.Result<>(out, warns);
    }

    /**
     * 注释边界框：优先取外观 {@code Boundary}；否则取首个可用动作区域的外接矩形；都没有时返回零盒。
     */
    static ST_Box boundaryOf(Annot annot) {
        Appearance app = annot.getAppearance();
        if (app != null && app.getBoundary() != null) {
            return app.getBoundary();
        }
        Actions actions = actionsOf(annot);
        if (actions != null) {
            // Areas are tried in document order across all actions. The first one with positive
            // width and height wins, even if mapAction later skips its action as unsupported.
            for (CT_Action action : actions.getActions()) {
                if (action == null || action.getRegion() == null
                        || action.getRegion().getAreas() == null) {
                    continue;
                }
                for (CT_Area area : action.getRegion().getAreas()) {
                    ST_Box box = boundaryOf(area);
                    if (box != null) {
                        return box;
                    }
                }
            }
        }
        return new ST_Box(0, 0, 0, 0);
    }

    /** 区域外接矩形；无起点或宽高不为正时返回 null。 */
    static ST_Box boundaryOf(CT_Area area) {
        // A missing start Y is treated as 0, but a missing start X rejects the whole area.
        if (area == null || area.getStart() == null || area.getStart().getX() == null) {
            return null;
        }
        double minX = area.getStart().getX();
        double maxX = minX;
        double minY = area.getStart().getY() == null ? 0 : area.getStart().getY();
        double maxY = minY;
        // Only endpoints and control points are collected, so the box encloses Bezier curves (they
        // lie within the convex hull of their control points) but can be larger than the drawn
        // shape. Example: start (10, 20) with a Line to (30, 50) gives x 10, y 20, width 20,
        // height 30.
        try {
            // 累计各路径命令的控制点
            for (Command path : area.getCommands()) {
                for (double[] point : commandPoint(path)) {
                    minX = Math.min(minX, point[0]);
                    maxX = Math.max(maxX, point[0]);
                    minY = Math.min(minY, point[1]);
                    maxY = Math.max(maxY, point[1]);
                }
            }
        } catch (RuntimeException ignored) {
            // 命令解析失败：使用已累计的范围
        }
        // A zero-width or zero-height range, such as a single horizontal line, yields null so the
        // caller moves on to the next area.
        if (maxX - minX <= 0 || maxY - minY <= 0) {
            return null;
        }
        return new ST_Box(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Each supported command contributes the points its getters expose. Any other Command subtype
     * contributes none, leaving the box to the points of the other commands.
     */
    private static double[][] commandPoint(Command path) {
        if (path instanceof Line) {
            Line item = (Line) path;
            return new double[][]{{item.getPoint1().getX(), item.getPoint1().getY()}};
        }
        if (path instanceof CubicBezier) {
            CubicBezier item = (CubicBezier) path;
            return new double[][]{
                    {item.getPoint1().getX(), item.getPoint1().getY()},
                    {item.getPoint2().getX(), item.getPoint2().getY()},
                    {item.getPoint3().getX(), item.getPoint3().getY()},
            };
        }
        if (path instanceof QuadraticBezier) {
            QuadraticBezier item = (QuadraticBezier) path;
            return new double[][]{
                    {item.getPoint1().getX(), item.getPoint1().getY()},
                    {item.getPoint2().getX(), item.getPoint2().getY()},
            };
        }
        if (path instanceof Move) {
            Move item = (Move) path;
            return new double[][]{{item.getPoint1().getX(), item.getPoint1().getY()}};
        }
        return new double[0][];
    }

    static Actions actionsOf(Annot annot) {
        // Actions are read from the raw "Actions" element. Anything other than a dom4j Element,
        // including null, means the annotation has no actions.
        Object raw = annot.getOFDElement("Actions");
        if (raw instanceof Element) {
            return new Actions((Element) raw);
        }
        return null;
    }

    /**
     * 取注释动作 → PDF 动作。
     *
     * <p>{@code URI} → URI 动作，{@code GotoA} → 附件动作，{@code Goto} → 目标动作。
     * {@code Sound} / {@code Movie} 不支持，丢弃并加入警告；未知类型同样警告并继续查找下一个动作。
     * Goto 目标页按 ID 查 {@link #pageIndexById}；映射不到则不设动作 + 警告。
     *
     * @param warns 告警通道，本方法可能追加解析/丢弃警告
     * @return 动作；无动作 / 已丢弃 / 目标不可达 → null。
     */
    private PdfAction mapAction(Annot annot, String id, List<String> warns) {
        Actions actions = actionsOf(annot);
        if (actions == null) {
            return null;
        }
        for (CT_Action ctAction : actions.getActions()) {
            if (ctAction == null) {
                continue;
            }
            OFDAction item = ctAction.getAction();
            // 音频
            if (item instanceof Sound) {
                warns.add("不支持 Sound 动作，已跳过：注释 ID=" + id);
                continue;
            }
            // 视频
            if (item instanceof Movie) {
                warns.add("不支持 Movie 动作，已跳过：注释 ID=" + id);
                continue;
            }
            // URI 链接
            if (item instanceof URI) {
                // A URI, GotoA or Goto ends the search even when it maps to null. A blank URI or
                // attachment ID, or an unresolved Goto, therefore means no action, and later
                // actions are not tried; a blank value also adds no warning. Only Sound, Movie and
                // unrecognised entries, including a null inner action, let the loop continue.
                String uri = ((URI) item).getURI();
                return uri == null || uri.trim().isEmpty() ? null : PdfAction.uri(uri);
            }
            // 附件
            if (item instanceof GotoA) {
                String attachId = ((GotoA) item).getAttachID();
                return attachId == null || attachId.trim().isEmpty()
                        ? null : PdfAction.gotoAttachment(attachId);
            }
            // 跳转目标页
            if (item instanceof Goto) {
                PdfDestination dest = mapGoto((Goto) item, id, warns);
                return dest == null ? null : PdfAction.gotoDestination(dest);
            }
            warns.add("未知动作类型，已跳过：注释 ID=" + id);
        }
        return null;
    }


    /**
     * CT_Dest targets look up their page ID by its string form and map their type through
     * OutlineMapper. Bookmark targets come from the constructor's bookmark map. Any other target
     * type returns null with no warning, and a RuntimeException while reading the target becomes a
     * warning that carries its message.
     */
    private PdfDestination mapGoto(Goto gotoAction, String id, List<String> warns) {
        try {
            OFDGotoTarget target = gotoAction.getTarget();
            if (target instanceof CT_Dest) {
                CT_Dest dest = (CT_Dest) target;
                Integer pageIndex = dest.getPageID() == null
                        ? null : pageIndexById.get(dest.getPageID().toString());
                PdfDestination.Type pdfType = OutlineMapper.toPdfType(dest.getType());
                if (pageIndex == null || pdfType == null) {
                    warns.add("Goto 目标缺少页对象或类型无法识别，已跳过：注释 ID=" + id);
                    return null;
                }
                // Coordinates stay in OFD millimetres here; ofdMm receives them together with the
                // page index and the zoom exactly as read from the destination.
                return PdfDestination.ofdMm(pdfType, pageIndex,
                        dest.getLeft(), dest.getTop(), dest.getRight(), dest.getBottom(),
                        dest.getZoom());
            }
            if (target instanceof Bookmark) {
                PdfDestination referenced = bookmarkTargets.get(((Bookmark) target).getBookmarkName());
                if (referenced == null) {
                    warns.add("Goto 引用的书签不存在，已跳过：注释 ID=" + id);
                }
                return referenced;
            }
            return null;
        } catch (RuntimeException e) {
            warns.add("Goto 动作解析失败，已跳过：注释 ID=" + id + "，原因：" + e.getMessage());
            return null;
        }
    }

    /** 注释映射目标（单个注释的规范化结果）。 */
    public static final class AnnotationTarget {
        /**
         * All fields are final and set once by the constructor; the box, appearance and action
         * objects are held by reference, not copied.
         */
        private final String annotId;
        private final AnnotType ofdType;
        private final ST_Box boundary;
        private final Appearance appearance;
        private final PdfAction action;
        private final String remark;

        public AnnotationTarget(String annotId, AnnotType ofdType, ST_Box boundary,
                                Appearance appearance, PdfAction action, String remark) {
            this.annotId = annotId;
            this.ofdType = ofdType;
            this.boundary = boundary;
            this.appearance = appearance;
            this.action = action;
            this.remark = remark;
        }

        public String getAnnotId() {
            return annotId;
        }

        public AnnotType getOfdType() {
            return ofdType;
        }

        /** 注释边界框（mm），可能为 null。 */
        public ST_Box getBoundary() {
            return boundary;
        }

        /** 注释外观，可能为 null。 */
        public Appearance getAppearance() {
            return appearance;
        }

        public PdfAction getAction() {
            return action;
        }

        /** 注释备注，可能为 null。 */
        public String getRemark() {
            return remark;
        }

        /** OFD 注释类型 → PDF 注释类型。缺省/其余 → Stamp。 */
        public String getPdfAnnotationType() {
            // Targets built by map never have a null type, because a missing type becomes
            // Watermark there, but targets built directly can. Only Link and Highlight map to
            // their own PDF type.
            if (ofdType == null) {
                return "Stamp";
            }
            switch (ofdType) {
                case Link:
                    return "Link";
                case Highlight:
                    return "Highlight";
                case Watermark:
                default:
                    return "Stamp";
            }
        }

        /**
         * 注释矩形（PDF 用户空间 pt），由边界框（OFD 毫米 mm、左上角原点）转换；无有效边界框 → null。
         *
         * @param pageY0Mm     页面起点 Y（mm），从 OFD 绝对坐标中减去
         * @param pageHeightMm 页面高度（mm），用于 Y 翻转（OFD Y 向下 → PDF Y 向上）
         * @return {@code [llx, lly, urx, ury]}，pt
         */
        public double[] toPdfRect(double pageY0Mm, double pageHeightMm) {
            // A null or non-positive width or height, including the zero box from boundaryOf,
            // means no rectangle.
            if (boundary == null || boundary.getWidth() == null || boundary.getHeight() == null
                    || boundary.getWidth() <= 0 || boundary.getHeight() <= 0) {
                return null;
            }
            // A missing top-left coordinate counts as 0. X is not shifted by any page origin; only
            // Y has pageY0Mm subtracted.
            double left = boundary.getTopLeftX() == null ? 0 : boundary.getTopLeftX();
            double topOfd = boundary.getTopLeftY() == null ? 0 : boundary.getTopLeftY();
            // 减去页起点 pageY0 化为页内坐标，再翻 Y 到 PDF 用户空间。
            double llx = CoordSystem.mmToPt(left);
            double urx = CoordSystem.mmToPt(left + boundary.getWidth());
            // Example: top 10 mm, height 20 mm, pageY0Mm 0. The top edge converts from 10 mm and
            // the bottom edge from 30 mm; after the flip, the bottom edge becomes the smaller lly
            // and the top edge the larger ury.
            double yTop = CoordSystem.yToPt(topOfd - pageY0Mm, pageHeightMm);          // OFD 顶边 → PDF 上边
            double lly = CoordSystem.yToPt(topOfd + boundary.getHeight() - pageY0Mm, pageHeightMm);
            return new double[]{llx, lly, urx, yTop};
        }

        @Override
        public String toString() {
            return "AnnotationTarget{" + annotId + ", " + ofdType + " -> "
                    + getPdfAnnotationType() + ", action=" + action + '}';
        }
    }
}
