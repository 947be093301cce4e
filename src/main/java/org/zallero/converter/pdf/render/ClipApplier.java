/*
 * Turns OFD clip blocks into PDF clip commands and can wrap a list of content commands in a save
 * and restore of graphics state. render calls apply, which builds one object-to-page matrix from
 * the RenderContext and passes it to applyClip for each CT_Clip. applyClip gives each Area its own
 * matrix through areaToPage. It converts the Area's path data, falling back to a bounding
 * rectangle when needed, widens it by the stroke width when one is set, and joins every usable
 * Area into a single non-zero clip path. The reported set and the path converter live on the
 * instance and are shared by every call, so each warning key is logged once for the lifetime of
 * the applier.
 */
package org.zallero.converter.pdf.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.Box;
import org.zallero.converter.pdf.model.ClipCommand;
import org.zallero.converter.pdf.model.ClosePath;
import org.zallero.converter.pdf.model.ContentCommand;
import org.zallero.converter.pdf.model.CurveTo;
import org.zallero.converter.pdf.model.FillRule;
import org.zallero.converter.pdf.model.LineTo;
import org.zallero.converter.pdf.model.MoveTo;
import org.zallero.converter.pdf.model.PathSegment;
import org.zallero.converter.pdf.model.RestoreState;
import org.zallero.converter.pdf.model.SaveState;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.graph.pathObj.CT_Path;
import org.zallero.core.pageDescription.clips.Area;
import org.zallero.core.pageDescription.clips.CT_Clip;
import org.zallero.core.pageDescription.clips.Clips;
import org.zallero.core.pageDescription.drawParam.CT_DrawParam;
import org.zallero.core.text.text.CT_Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 裁剪应用器：将 OFD 的 {@code Clips/Clip/Area} 转换为 PDF 裁剪指令。
 *
 * <p>PDF 裁剪作用于图形状态，设定后的所有绘制都受其限制，因此使用时须包裹为：
 * <pre>
 *   q  clipCommands  content  Q
 * </pre>
 * {@link #render} 正是实现这个包裹。
 *
 * <h3>区域组合</h3>
 * 一个 Clip 的所有 Area 线段连接为 <em>一条</em> PDF 路径，以单条裁剪指令下发，
 * 按各 Area 的并集处理；填充规则取 {@link FillRule#NON_ZERO}，重叠处仍在区域内。
 *
 * <p>单个 Area 解析失败时跳过该 Area 并记录一次 WARN，不阻断转换。
 */
public final class ClipApplier {
    /** 日志记录器 */
    private static final Logger logger = LoggerFactory.getLogger(ClipApplier.class);
    /**
     * 描边外扩系数：按线宽外扩裁剪区时，每侧外扩线宽（pt）的一半。
     */
    static final double STROKE_CLIP_MARGIN = 0.5;
    /**
     * Every command applies this rule to the single path joined from all Areas, with each Area
     * kept as its own subpath; non-zero keeps the regions where Areas overlap.
     */
    private static final FillRule UNION_FILL_RULE = FillRule.NON_ZERO;

    /**
     * 绘制参数查找，用于解析 {@code Area.DrawParam} 的线宽；可为 {@code null}。
     */
    private final GraphicsStateResolver.DrawParamLookup drawParamLookup;

    /**
     * One converter serves every Path area. Its output is taken to be in page coordinates already,
     * because the area matrix is passed in, and an empty result means the path data could not be
     * used.
     */
    private final AbbreviatedDataConverter pathConverter = new AbbreviatedDataConverter();

    /** 已报告过的降级条目（WARN 去重）。 */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    /**
     * 默认构造：不配置绘制参数查找，裁剪区不按 DrawParam 线宽外扩。
     */
    public ClipApplier() {
        // With no lookup, effectiveLineWidth can only use the clip path's own LineWidth; a width
        // set through the Area's DrawParam is ignored.
        this(null);
    }

    /**
     * @param drawParamLookup 绘制参数查找；提供后，裁剪区依据
     *                        {@code Area.DrawParam} 的线宽外扩；{@code null} 时不按
     *                        DrawParam 线宽外扩
     */
    public ClipApplier(GraphicsStateResolver.DrawParamLookup drawParamLookup) {
        this.drawParamLookup = drawParamLookup;
    }

    public String getName() {
        return "ClipApplier";
    }

    /**
     * 将裁剪块转换为应作用于页面坐标的 PDF 裁剪指令（不包裹内容）。
     */
    public List<ClipCommand> apply(Object clips, RenderContext context) {
        // A null owner box means a Path whose Boundary starts at (0,0) gets no extra shift in
        // areaToPage.
        return apply(clips, context, null);
    }

    /**
     * 同 {@link #apply(Object, RenderContext)}，另接受承载对象的外框
     * （见 {@link #areaToPage}）。
     */
    public List<ClipCommand> apply(Object clips, RenderContext context, Box ownerBoundary) {
        // An empty result is what render reads as "no clipping", so bad input leaves content
        // unwrapped instead of failing.
        if (!(clips instanceof Clips) || context == null) {
            return Collections.emptyList();
        }
        List<CT_Clip> clipList = ((Clips) clips).getClips();
        if (clipList == null || clipList.isEmpty()) {
            return Collections.emptyList();
        }
        // 对象坐标 → 页面坐标
        AffineMatrix toPage = objectToPage(context);
        List<ClipCommand> commands = new ArrayList<>(clipList.size());
        // Each Clip adds at most one command. In PDF each later clip intersects the current one,
        // so separate Clips intersect while the Areas inside one Clip are unioned.
        for (CT_Clip clip : clipList) {
            commands.addAll(applyClip(clip, toPage, context, ownerBoundary));
        }
        return commands;
    }

    /**
     * 将单个裁剪块按 {@code toPage} 转为裁剪指令，所有 Area 合并为一条裁剪路径。
     */
    public List<ClipCommand> applyClip(CT_Clip clip, AffineMatrix toPage,
                                       RenderContext context, Box ownerBoundary) {
        if (clip == null) {
            return Collections.emptyList();
        }
        List<Area> areas = clip.getAreas();
        if (areas == null || areas.isEmpty()) {
            return Collections.emptyList();
        }
        // Segments of all accepted Areas are appended in order. Rectangles always begin with
        // MoveTo, so each one forms its own subpath.
        List<PathSegment> union = new ArrayList<>();
        // Without any MoveTo the joined path has no start point, so the decision to emit a command
        // rests on this flag and not on the union being non-empty.
        boolean hasMove = false;
        // Used only for the multi-area warning; skipped or failed Areas are not counted.
        int countedAreas = 0;
        for (Area area : areas) {
            try {
                // Computed inside the try so that a failure in the transform skips only this Area.
                AffineMatrix areaToPage = areaToPage(area, toPage, context, ownerBoundary);
                Object clipObj = area.getClipObj();
                List<PathSegment> segments;
                if (clipObj instanceof CT_Path) {
                    CT_Path path = (CT_Path) clipObj;
                    segments = pathConverter.convert(path.getAbbreviatedDataEle(), areaToPage);
                    if (segments.isEmpty()) {
                        // 图形缺失/不可解析：退化为外接矩形
                        warnOnce("path-area-fallback",
                                "裁剪 Path 缺少可用的紧缩图形数据，已退化为外接矩形");
                        // If the Boundary is missing or has zero width or height, rectangle
                        // returns an empty list and the check below skips the Area.
                        segments = rectangle(RegionGeometry.boundaryBox(path.getBoundary(), areaToPage));
                    } else {
                        // 有线宽时按线宽外扩裁剪区，避免描边外缘被裁掉
                        segments = strokeExpanded(segments,
                                effectiveLineWidth(area, path.getLineWidth()));
                    }
                } else if (clipObj instanceof CT_Text) {
                    // 文字区：PDF 裁剪只支持路径，按外接矩形近似
                    warnOnce("text-area",
                            "裁剪 Area 为文字，已按文字外接矩形近似（PDF 裁剪仅支持路径）");
                    segments = rectangle(RegionGeometry.areaBox(area, areaToPage));
                } else {
                    warnOnce("unsupported-area",
                            "不支持的裁剪 Area 类型，已跳过："
                                    + (clipObj == null ? "null" : clipObj.getClass().getName()));
                    // Unknown or null clip objects add nothing and are not counted.
                    continue;
                }
                // Reached, for example, when a text Area's box has zero width or height.
                if (segments.isEmpty()) {
                    warnOnce("empty-area", "裁剪 Area 无法得到有效区域，已跳过");
                    continue;
                }
                countedAreas++;
                for (PathSegment seg : segments) {
                    if (seg instanceof MoveTo) {
                        hasMove = true;
                    }
                    union.add(seg);
                }
            } catch (RuntimeException e) {
                // 单个 Area 解析失败 → 跳过该 Area，其余区域继续
                warnOnce("area-error", "裁剪区域解析失败，已跳过该区域：" + e.getMessage());
            }
        }
        // False when every Area was skipped or failed.
        if (!hasMove) {
            // 无任何有效区域：不下发裁剪指令
            return Collections.emptyList();
        }
        if (countedAreas > 1) {
            warnOnce("multi-area", "裁剪区域包含多个 Area，按并集处理（" + countedAreas + " 个）");
        }
        // One command for the whole Clip with the non-zero rule, so points inside any of the Areas
        // stay visible.
        return Collections.singletonList(
                new ClipCommand(union, UNION_FILL_RULE, true));
    }

    /**
     * 把裁剪块应用到内容指令之上，得到 {@code q <clip> <content> Q} 包裹；
     * 无裁剪时内容原样返回。
     */
    public List<ContentCommand> render(Object clips, RenderContext context, List<? extends ContentCommand> content) {
        return render(clips, context, content, null);
    }

    /**
     * 同 {@link #render(Object, RenderContext, List)}，另接受承载对象的外框
     * （见 {@link #areaToPage}）。
     */
    public List<ContentCommand> render(Object clips, RenderContext context,
                                       List<? extends ContentCommand> content, Box ownerBoundary) {
        List<ClipCommand> clipCommands = apply(clips, context, ownerBoundary);
        if (clipCommands.isEmpty()) {
            // 无裁剪：内容直出，不包状态
            return content == null ? Collections.emptyList() : new ArrayList<>(content);
        }
        // Capacity covers the content, the clip commands, and the two state commands q and Q.
        List<ContentCommand> commands = new ArrayList<>(
                (content == null ? 0 : content.size()) + clipCommands.size() + 2);
        // q：保存图形状态，之后的裁剪与全部内容都受此约束
        commands.add(SaveState.INSTANCE);
        // The clip must come after q and before the content, so the content is drawn inside it and
        // Q removes it before anything that follows.
        commands.addAll(clipCommands);
        if (content != null) {
            commands.addAll(content);
        }
        // Q：还原状态，裁剪不影响后续内容
        commands.add(RestoreState.INSTANCE);
        return commands;
    }

    // ----------------------------------------------------------
    // 区域变换
    // ----------------------------------------------------------

    /**
     * 把 Area 的路径/文字坐标变换到页面坐标系。
     *
     * <p>路径先按 CT_Path 的 Boundary 左上角平移；Boundary 左上角为 (0,0) 且给出了
     * 承载对象外框时，改用外框的 (x, y) 平移。之后再叠加 Area 自身的 CTM。
     *
     * @param ownerBoundary 承载对象的外框，可为 {@code null}
     */
    private AffineMatrix areaToPage(Area area, AffineMatrix toPage, RenderContext context,
                                    Box ownerBoundary) {
        // Each step multiplies a new matrix on the left of m, so the Boundary translation and the
        // Area CTM are applied ahead of the object-to-page transform.
        AffineMatrix m = toPage;
        Object clipObj = area.getClipObj();
        if (clipObj instanceof CT_Path) {
            ST_Box boundary = ((CT_Path) clipObj).getBoundary();
            if (boundary != null && boundary.getTopLeftX() != null
                    && boundary.getTopLeftY() != null) {
                double tx = boundary.getTopLeftX();
                double ty = boundary.getTopLeftY();
                // Only an exact (0,0) origin is replaced. For example, Boundary (0,0) with an
                // owner box at x=10, y=20 gives a translate of (10,20), while Boundary (3,0) stays
                // (3,0) and ignores the owner box.
                if (tx == 0d && ty == 0d && ownerBoundary != null) {
                    tx += ownerBoundary.getX();
                    ty += ownerBoundary.getY();
                }
                m = AffineMatrix.translate(tx, ty).multiply(m);
            }
        }
        ST_Array areaCtm = area.getCTM();
        // A CTM with any count other than six entries is ignored without a warning.
        if (areaCtm != null && areaCtm.size() == 6) {
            Double[] values = areaCtm.toDouble();
            double[] raw = new double[6];
            for (int i = 0; i < 6; i++) {
                // Missing entries are read as 0, so a partly empty CTM still yields a matrix,
                // possibly a degenerate one.
                raw[i] = values[i] == null ? 0d : values[i];
            }
            m = CoordSystem.fromCtm(raw).multiply(m);
        }
        return m;
    }

    // ----------------------------------------------------------
    // 描边区域外扩
    // ----------------------------------------------------------

    /**
     * 解析 Area 有效描边线宽（mm）：裁剪图形自身的线宽优先；未声明则取 Area
     * DrawParam 的 {@code LineWidth}（解析不到按 0，未注入查找同）。
     */
    private double effectiveLineWidth(Area area, Double clipPathLineWidth) {
        // Only a positive width on the path wins; a zero or negative width falls through to
        // DrawParam.
        if (clipPathLineWidth != null && clipPathLineWidth > 0) {
            return clipPathLineWidth;
        }
        if (drawParamLookup == null) {
            return 0;
        }
        try {
            ST_RefID ref = area.getDrawParam();
            ST_ID id = ref == null ? null : ref.getRefId();
            if (id == null) {
                return 0;
            }
            CT_DrawParam drawParam = drawParamLookup.getDrawParam(id.toString());
            // The !(x > 0) test also rejects NaN, so a non-positive or NaN width counts as no
            // stroke.
            return drawParam == null || drawParam.getLineWidth() == null
                    || !(drawParam.getLineWidth() > 0)
                    ? 0
                    : drawParam.getLineWidth();
        } catch (RuntimeException e) {
            // A lookup failure costs only the widening, not the Area.
            warnOnce("area-drawparam", "裁剪区域绘制参数解析失败：" + e.getMessage());
            return 0;
        }
    }

    /**
     * 按线宽外扩裁剪区：取外接矩形，每侧外扩半个线宽；线宽不大于 0 时不外扩。
     */
    private List<PathSegment> strokeExpanded(List<PathSegment> segments, double lineWidthMm) {
        // Written as !(x > 0) so that NaN also leaves the segments untouched.
        if (!(lineWidthMm > 0)) {
            return segments;
        }
        Box bounds = bounds(segments);
        if (bounds == null) {
            return segments;
        }
        // Half the width in points on each side, so each dimension grows by the full width.
        // Example: bounds 100 by 50 pt with bleed b give the rectangle (x−b, y−b, 100+2b, 50+2b).
        double bleed = CoordSystem.mmToPt(lineWidthMm) * STROKE_CLIP_MARGIN;
        warnOnce("stroke-clip", "裁剪区域随线宽外扩（线宽 " + lineWidthMm + "mm），按外接矩形外扩近似");
        return rectangle(new Box(bounds.getX() - bleed, bounds.getY() - bleed,
                bounds.getWidth() + 2 * bleed, bounds.getHeight() + 2 * bleed));
    }

    /** 取线段端点与曲线控制点的外接矩形；无点时返回 {@code null}。 */
    private Box bounds(List<PathSegment> segments) {
        // The infinite starting values let the first point set both min and max.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        // Points are only collected and then scanned; ClosePath and other segment types add none.
        Deque<double[]> points = new ArrayDeque<>();
        for (PathSegment seg : segments) {
            if (seg instanceof MoveTo) {
                MoveTo m = (MoveTo) seg;
                points.add(new double[]{m.getX(), m.getY()});
            } else if (seg instanceof LineTo) {
                LineTo l = (LineTo) seg;
                points.add(new double[]{l.getX(), l.getY()});
            } else if (seg instanceof CurveTo) {
                CurveTo c = (CurveTo) seg;
                // A Bézier curve lies inside the convex hull of its control points, so the box may
                // be larger than the curve but never smaller.
                points.add(new double[]{c.getX1(), c.getY1()});
                points.add(new double[]{c.getX2(), c.getY2()});
                points.add(new double[]{c.getX3(), c.getY3()});
            }
        }
        for (double[] p : points) {
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        // With no points, min stays +∞ and max stays −∞, so this test detects an empty input.
        if (minX > maxX) {
            return null;
        }
        return new Box(minX, minY, maxX - minX, maxY - minY);
    }

    /** 外接矩形的四段式闭合路径。 */
    static List<PathSegment> rectangle(Box box) {
        // Zero, negative, or missing sizes give an empty list, which callers treat as an Area with
        // no usable region.
        if (box == null || box.getWidth() <= 0 || box.getHeight() <= 0) {
            return Collections.emptyList();
        }
        List<PathSegment> out = new ArrayList<>(5);
        // Corners are visited in order x,y → x+w,y → x+w,y+h → x,y+h, and ClosePath joins the last
        // corner back to the start.
        out.add(new MoveTo(box.getX(), box.getY()));
        out.add(new LineTo(box.getX() + box.getWidth(), box.getY()));
        out.add(new LineTo(box.getX() + box.getWidth(), box.getY() + box.getHeight()));
        out.add(new LineTo(box.getX(), box.getY() + box.getHeight()));
        out.add(ClosePath.INSTANCE);
        return out;
    }

    /** 区域所在对象坐标系 → 页面坐标。 */
    static AffineMatrix objectToPage(RenderContext context) {
        // Reads the current CTM and the page origin and height from the context at call time, so
        // apply captures whatever state the context holds then.
        return CoordSystem.objectToPage(null, context.getCurrentCtm(),
                context.getPageX0Mm(), context.getPageY0Mm(), context.getPageHeightMm());
    }

    /** 同一降级条目仅 WARN 一次。 */
    void warnOnce(String key, String message) {
        // Set.add returns false for a key already present, and the concurrent key set makes this
        // check-and-insert atomic across threads. Keys are fixed strings, so only the first
        // message in each category is logged, for example only the first unsupported class name.
        if (reported.add(key)) {
            logger.warn("[{}] {}", "OFD2PDF", message);
        }
    }
}
