/*
 * Turns one path element into a list of PDF content commands. render maps element space to page
 * space with objectToPage, decodes the abbreviated outline into page-space segments and resolves
 * the effective draw parameters. It then builds either a plain fill/stroke command or, for axial,
 * radial and pattern fills, a transparent outline followed by a shading or pattern command whose
 * area is the same segments. The output is bracketed by save and restore commands, with the stroke
 * style and composite alpha set inside, and the clip applier wraps it using the element's
 * boundary. usePatternCellRenderer swaps the pattern renderer used by later calls, and warnOnce
 * messages are deduplicated per key for the life of the instance.
 */
package org.zallero.converter.pdf.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.Box;
import org.zallero.converter.pdf.model.ClosePath;
import org.zallero.converter.pdf.model.ContentCommand;
import org.zallero.converter.pdf.model.FillRule;
import org.zallero.converter.pdf.model.PathCommand;
import org.zallero.converter.pdf.model.PathSegment;
import org.zallero.converter.pdf.model.PatternCommand;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.converter.pdf.model.RestoreState;
import org.zallero.converter.pdf.model.SaveState;
import org.zallero.converter.pdf.model.SetAlpha;
import org.zallero.converter.pdf.model.ShadingCommand;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.graph.pathObj.CT_Path;
import org.zallero.core.graph.pathObj.Rule;
import org.zallero.core.pageDescription.color.color.CT_AxialShd;
import org.zallero.core.pageDescription.color.color.CT_Color;
import org.zallero.core.pageDescription.color.color.CT_RadialShd;
import org.zallero.core.pageDescription.color.colorSpace.CT_ColorSpace;
import org.zallero.core.pageDescription.color.colorSpace.OFDColorSpaceType;
import org.zallero.core.pageDescription.color.pattern.CT_Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 路径图元渲染器
 *
 * <p>负责 {@link CT_Path} 的完整绘制：将紧缩结构数据解码为页面空间线段
 * （{@link AbbreviatedDataConverter}），按填充/描边分别生成路径命令
 * （{@link PathCommand}），并处理复杂填充（轴向/径向渐变、底纹、
 * 透明度），包裹路径图元求交实际区域后输出带裁剪的内容命令序列。</p>
 */
public final class PathRenderer implements ContentRenderer {

    /**
     * Static so the static elementCtm can log too; that method logs on every bad CTM, unlike the
     * deduplicated warnOnce calls.
     */
    private static final Logger logger = LoggerFactory.getLogger(PathRenderer.class);

    /** 默认色：未定义任何填充与笔画颜色时的兜底（黑色） */
    private static final PdfColor DEFAULT_COLOR = PdfColor.BLACK;

    private final GraphicsStateResolver stateResolver;
    /**
     * May be null; the constructor then gives ColorResolver a null lookup as well.
     */
    private final ColorResolver.ColorSpaceLookup colorSpaceLookup;
    private final ClipApplier clipApplier;
    private final ColorResolver colorResolver;
    /** 底纹渐变渲染器 */
    private final ShadingRenderer shadingRenderer;
    /** 完全透明色：复杂填充时路径本身只占位不着色 */
    private static final PdfColor TRANSPARENT_COLOR = PdfColor.rgb(0f, 0f, 0f).withOpacity(0f);
    /**
     * Not final because usePatternCellRenderer replaces it; until then it is built with a null
     * cell renderer.
     */
    private PatternRenderer patternRenderer;
    private final AbbreviatedDataConverter pathConverter = new AbbreviatedDataConverter();
    /**
     * Backs warnOnce: add on this concurrent set is atomic, so for each key only the first caller
     * logs, even when several threads share the instance.
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    public PathRenderer(GraphicsStateResolver stateResolver,
                        ColorResolver.ColorSpaceLookup colorSpaceLookup) {
        // Delegates with a freshly created ClipApplier.
        this(stateResolver, colorSpaceLookup, new ClipApplier());
    }

    public PathRenderer(GraphicsStateResolver stateResolver,
                        ColorResolver.ColorSpaceLookup colorSpaceLookup,
                        ClipApplier clipApplier) {
        // Only these two are required; a null colorSpaceLookup is accepted.
        if (stateResolver == null || clipApplier == null) {
            throw new IllegalArgumentException("绘制参数解析器与裁剪应用器不能为空");
        }
        this.stateResolver = stateResolver;
        this.colorSpaceLookup = colorSpaceLookup;
        this.clipApplier = clipApplier;
        this.colorResolver = new ColorResolver(colorSpaceLookup == null
                ? null : colorSpaceLookup::getColorSpace);
        // The shading renderer shares the same ColorResolver, so gradient stops and solid colors
        // resolve against the same color-space lookup.
        this.shadingRenderer = new ShadingRenderer(colorResolver);
        this.patternRenderer = new PatternRenderer(null);
    }

    void usePatternCellRenderer(PatternRenderer.CellContentRenderer cellRenderer) {
        if (cellRenderer == null) {
            throw new IllegalArgumentException("底纹单元格渲染器不能为空");
        }
        // Builds a new PatternRenderer instead of mutating the old one; render calls made
        // afterwards use the new cell renderer.
        this.patternRenderer = new PatternRenderer(cellRenderer);
    }

    @Override
    public String getName() {
        return "PathRenderer";
    }

    List<ContentCommand> withClips(Object clips,
                                   RenderContext context,
                                   List<ContentCommand> content) {
        // Uses the three-argument clip call, so no boundary box is passed, unlike the call at the
        // end of render.
        return clipApplier.render(clips, context, content);
    }

    @Override
    public List<ContentCommand> render(Object element, RenderContext context) {
        // A non-path element or a null context yields an empty list instead of an exception.
        if (!(element instanceof CT_Path) || context == null) {
            return Collections.emptyList();
        }
        CT_Path path = (CT_Path) element;
        try {
            // Only an explicit FALSE hides the path; a null visibility draws it.
            if (Boolean.FALSE.equals(path.getVisible())) {
                return Collections.emptyList();
            }
            // 1) 图元 CTM + 图元空间 → 页面空间（统一仿射矩阵）
            AffineMatrix objectToPage = objectToPage(path, context);
            // 2) 紧缩数据解码为页面空间线段
            List<PathSegment> segments = pathConverter.convert(path.getAbbreviatedDataEle(), objectToPage);
            if (segments.isEmpty()) {
                warnOnce("empty-path", "路径对象没有可用的紧缩图形数据，已跳过：" + path.getGraphicName());
                return Collections.emptyList();
            }
            // 3) 有效绘制参数解析
            EffectiveDrawParam params = effectiveDrawParam(path, context.getInheritedDrawParam());
            // For a gradient or pattern fill the outline becomes a fill-only command in fully
            // transparent color, so no stroke is emitted; the visible paint comes from the
            // complexFill commands appended after it.
            PathCommand pathCommand = isComplexFill(path)
                    ? transparentCommand(segments, fillRule(path.getRule()))
                    : buildCommand(path, segments, params);
            if (pathCommand == null) {
                return Collections.emptyList();
            }
            List<ContentCommand> content = new ArrayList<>(8);
            // Save/restore keeps the stroke style and alpha set here from leaking into the
            // commands of later elements.
            content.add(SaveState.INSTANCE);
                // Lengths are scaled by the same matrix used for the segments, so a CTM that
                // doubles the outline also doubles the line width.
                content.add(GraphicsStateResolver.toStrokeStyle(params, linearScale(objectToPage)));
            content.add(SetAlpha.of(compositeAlpha(path, params)));
            // Computed before the outline is added but appended after it, so the shading or
            // pattern is painted inside the same saved state.
            List<ContentCommand> complexFill = complexFill(path, segments, params, context);
            content.add(pathCommand);
            content.addAll(complexFill);
            content.add(RestoreState.INSTANCE);
            // The boundary box may be null when the element has none; the clip applier receives it
            // as is.
            return clipApplier.render(path.getClips(), context, content, boundaryOf(path));
        } catch (RuntimeException e) {
            warnOnce("path-error", "路径图元渲染失败，已跳过：" + e.getMessage());
            return Collections.emptyList();
        }
    }

    /** 解析有效绘制参数 */
    public EffectiveDrawParam effectiveDrawParam(CT_Path path) {
        return effectiveDrawParam(path, null);
    }

    public EffectiveDrawParam effectiveDrawParam(CT_Path path, EffectiveDrawParam inheritedDrawParam) {
        // Without inherited parameters the element's own draw param is resolved alone; otherwise
        // it is layered over the inherited one. The element's unit attributes are applied last, so
        // they take precedence over both.
        EffectiveDrawParam base = inheritedDrawParam == null
                ? stateResolver.resolve(path.getDrawParam())
                : stateResolver.resolveInherited(inheritedDrawParam, path.getDrawParam());
        return stateResolver.applyUnitAttributes(base,
                path.getLineWidth(), path.getCapExplicit(), path.getJoinExplicit(),
                path.getMiterLimit(), path.getDashPattern(), path.getAlphaExplicit());
    }

    /**
     * 取仿射矩阵的线性尺度（奇异值近似），用于把 OFD 单位的笔宽、虚线
     * 等长度换算成 PDF 用户空间的单位。
     */
    static double linearScale(AffineMatrix m) {
        if (m == null) return 1d;
        // Example: a=2, d=3, b=c=0 gives det 6 and scale sqrt(6) ≈ 2.449; a pure rotation has det
        // 1 and leaves widths unchanged.
        double det = m.getA() * m.getD() - m.getB() * m.getC();
        double scale = Math.sqrt(Math.abs(det));
        // A singular matrix (det 0) or a NaN result falls back to 1, so stroke widths never
        // collapse to zero.
        return (scale > 0 && !Double.isNaN(scale)) ? scale : 1d;
    }

    /** 图元局部空间到页面坐标系的仿射矩阵（图元 CTM 叠加当前 CTM） */
    public static AffineMatrix objectToPage(CT_Path path, RenderContext context) {
        // The element CTM goes on the left and the current CTM on the right, with the Boundary
        // translation between them, so an enclosing CTM also moves and scales the Boundary. Matrix
        // products do not commute, so swapping them changes where the path lands.
        Box box = boundaryOf(path);
        // Example: identity element CTM, boundary at (10, 20) and identity current CTM give a pure
        // translation by (10, 20) before the page conversion.
        AffineMatrix m = elementCtm(path.getCTM())
                .multiply(AffineMatrix.translate(box == null ? 0d : box.getX(), box == null ? 0d : box.getY()))
                .multiply(context.getCurrentCtm());
        // The conversion uses the page origin and page height in millimetres taken from the
        // context.
        return CoordSystem.absoluteToPage(
                m, context.getPageX0Mm(), context.getPageY0Mm(), context.getPageHeightMm());
    }

    private static Box boundaryOf(CT_Path path) {
        // A missing Boundary yields null, and a missing component inside it counts as 0.
        if (path.getBoundary() == null) return null;
        return CoordSystem.boundary(
                path.getBoundary().getTopLeftX() == null ? 0d : path.getBoundary().getTopLeftX(),
                path.getBoundary().getTopLeftY() == null ? 0d : path.getBoundary().getTopLeftY(),
                path.getBoundary().getWidth() == null ? 0d : path.getBoundary().getWidth(),
                path.getBoundary().getHeight() == null ? 0d : path.getBoundary().getHeight());
    }

    /** 图元 CTM 解析：未定义单位矩阵；操作数数量非 6 不抛错按单位矩阵处理 */
    public static AffineMatrix elementCtm(ST_Array ctm) {
        if (ctm == null) {
            return AffineMatrix.IDENTITY;
        }
        // Wrong operand counts log on every call and fall back to identity rather than throwing.
        if (ctm.size() != 6) {
            logger.warn("[{}] 图元 CTM 操作数数量为 {}（应为 6），已按单位矩阵处理：{}",
                    "OFD2PDF", ctm.size(), ctm);
            return AffineMatrix.IDENTITY;
        }
        Double[] v = ctm.toDouble();
        double[] six = new double[6];
        for (int i = 0; i < 6; i++) {
            // A null operand becomes 0, so a CTM like [1, null, 0, 1, 0, 0] still yields a matrix.
            six[i] = v[i] == null ? 0d : v[i];
        }
        return CoordSystem.fromCtm(six);
    }

    private static boolean isComplexFill(CT_Path path) {
        CT_Color fill = path.getFillColor();
        if (fill == null) {
            return false;
        }
        Object v = fill.getColorByType();
        // Only these three cluster types count as complex; any other cluster goes through
        // buildCommand.
        return v instanceof CT_AxialShd || v instanceof CT_RadialShd || v instanceof CT_Pattern;
    }

    private static PathCommand transparentCommand(List<PathSegment> segments, FillRule rule) {
        // Fill on, stroke off, no stroke color: the outline occupies the area but paints nothing
        // visible.
        return new PathCommand(segments, true, false, rule, TRANSPARENT_COLOR, null);
    }

    private PathCommand buildCommand(CT_Path path, List<PathSegment> segments, EffectiveDrawParam params) {
        // Fill is off unless explicitly TRUE, stroke is on unless explicitly FALSE, so a path with
        // neither attribute is stroked only.
        boolean fill = Boolean.TRUE.equals(path.getFill());
        boolean stroke = !Boolean.FALSE.equals(path.getStroke());
        if (!fill && !stroke) {
            warnOnce("invisible-path", "路径对象既未填充也未描边，已跳过：" + path.getGraphicName());
            return null;
        }
        // The element's own color wins; otherwise the draw-param color is used, but only when it
        // is a CT_Color.
        CT_Color fillDef = path.getFillColor() != null ? path.getFillColor() : paramColor(params.getFillColor());
        CT_Color strokeDef = path.getStrokeColor() != null ? path.getStrokeColor() : paramColor(params.getStrokeColor());
        // A color is resolved only for an enabled operation; a missing or non-solid definition
        // resolves to null and falls back to black.
        PdfColor fillColor = fill ? defaultIfNull(resolveColor(fillDef, "填充")) : null;
        PdfColor strokeColor = stroke ? defaultIfNull(resolveColor(strokeDef, "描边")) : null;
        return new PathCommand(segments, fill, stroke, fillRule(path.getRule()), fillColor, strokeColor);
    }

    private static CT_Color paramColor(Object color) {
        return color instanceof CT_Color ? (CT_Color) color : null;
    }

    /**
     * 复杂填充：轴向/径向渐变按路径包围盒建立局部坐标系，底纹以路径为填充区域。
     */
    private List<ContentCommand> complexFill(CT_Path path,
                                             List<PathSegment> segments,
                                             EffectiveDrawParam params,
                                             RenderContext context) {
        CT_Color fill = path.getFillColor();
        if (fill == null || fill.getColorByType() == null) {
            return Collections.emptyList();
        }
        float alpha = ColorResolver.opacity(params.getAlpha());
        // With zero unit alpha no gradient or pattern is produced, although the transparent
        // outline is still emitted by render.
        if (alpha <= 0f) {
            return Collections.emptyList();
        }
        Object cluster = fill.getColorByType();
        if (cluster instanceof CT_AxialShd || cluster instanceof CT_RadialShd) {
            // Shading coordinates are mapped like the path outline: element CTM, boundary and
            // current CTM.
            AffineMatrix shadingToPage = objectToPage(path, context);
            ShadingCommand shading = cluster instanceof CT_AxialShd
                    ? shadingRenderer.axial((CT_AxialShd) cluster, context, shadingToPage)
                    : shadingRenderer.radial((CT_RadialShd) cluster, context, shadingToPage);
            if (shading == null) {
                warnOnce("shading-failed", "渐变填充解析失败，已按无填充处理：" + path.getGraphicName());
                return Collections.emptyList();
            }
            // The parsed shading is copied field by field except for its area, which becomes the
            // path segments and fill rule; withState then applies the unit alpha.
            return ShadingRenderer.withState(new ShadingCommand(
                    shading.getShadingType(), shading.getStops(), shading.getExtend(), segments,
                    fillRule(path.getRule()), shading.getStartX(), shading.getStartY(),
                    shading.getEndX(), shading.getEndY(),
                    shading.getEccentricity(), shading.getAngleDeg(),
                    shading.getStartRadiusPt(), shading.getEndRadiusPt()), alpha);
        }
        if (cluster instanceof CT_Pattern) {
            List<ContentCommand> patternCommands = patternRenderer.render(cluster, context);
            if (patternCommands.isEmpty()) {
                warnOnce("pattern-failed", "底纹填充解析失败，已按无填充处理：" + path.getGraphicName());
                return Collections.emptyList();
            }
            List<ContentCommand> withArea = new ArrayList<>(patternCommands.size());
            for (ContentCommand command : patternCommands) {
                // Every PatternCommand is rebuilt with the path segments as its fill area; other
                // commands from the pattern renderer pass through unchanged.
                if (command instanceof PatternCommand) {
                    PatternCommand pattern = (PatternCommand) command;
                    withArea.add(new PatternCommand(pattern.getName(), pattern.getCell(),
                            pattern.getCellCommands(), pattern.isApproximate(),
                            segments, pattern.getTilingMatrix(), pattern.getXStepPt(), pattern.getYStepPt()));
                } else {
                    withArea.add(command);
                }
            }
            return withArea;
        }
        // Reached for other cluster types; buildCommand has already filled the path in black,
        // because resolveColor returns null whenever a cluster is present.
        warnOnce("fill-unsupported", "不支持的填充色对象（" + cluster.getClass().getSimpleName() + "），已按默认黑色处理："
                + path.getGraphicName());
        return Collections.emptyList();
    }

    /** 色块为空时兜底默认色 */
    private static PdfColor defaultIfNull(PdfColor c) {
        return c == null ? DEFAULT_COLOR : c;
    }

    /**
     * 解析纯色；渐变、底纹等复杂颜色返回 null。
     */
    public PdfColor resolveColor(CT_Color ctColor, String usage) {
        if (ctColor == null) {
            return null;
        }
        Object cluster = ctColor.getColorByType();
        // Any cluster, whatever its type, returns null, so callers fall back to their own default.
        if (cluster != null) {
            return null;
        }
        return colorResolver.resolve(ctColor, usage);
    }

    /** 复合透明度：单位 × min(填充, 描边) */
    private float compositeAlpha(CT_Path path, EffectiveDrawParam params) {
        // Example: unit alpha 0.5, fill color opacity 0.8 and no stroke color give 0.5 × min(0.8,
        // 1) = 0.4.
        float unit = ColorResolver.opacity(params.getAlpha());
        // Only the element's own colors are consulted; colors inherited through the draw
        // parameters do not affect this alpha.
        float fill = path.getFillColor() == null ? 1f
                : ColorResolver.colorOpacity(resolveColor(path.getFillColor(), "填充"));
        float stroke = path.getStrokeColor() == null ? 1f
                : ColorResolver.colorOpacity(resolveColor(path.getStrokeColor(), "描边"));
        return unit * Math.min(fill, stroke);
    }

    /** 解析颜色空间类型 */
    private OFDColorSpaceType colorSpaceType(CT_Color ctColor) {
        ST_RefID ref = ctColor.getColorSpace();
        if (ref == null || colorSpaceLookup == null) {
            return null;
        }
        try {
            String id = GraphicsStateResolver.idOf(ref);
            CT_ColorSpace cs = id == null ? null : colorSpaceLookup.getColorSpace(id);
            if (cs == null) {
                return null;
            }
            if (cs.getType() == null) {
                warnOnce("colorspace-type", "颜色空间缺少类型声明，按通道数量推断");
            }
            return cs.getType();
        } catch (RuntimeException e) {
            warnOnce("colorspace-error", "颜色空间解析失败：" + e.getMessage());
            return null;
        }
    }

    /** 单通道 [0,1] 归一化（也接受 0~255 整数与十六进制） */
    private float channel(String s) {
        if (s == null || s.trim().isEmpty()) {
            return 0f;
        }
        String t = s.trim();
        try {
            if (t.startsWith("#")) {
                double v = Integer.parseInt(t.substring(1), 16);
                return (float) Math.max(0d, Math.min(1d, v / 255d));
            }
            double v = Double.parseDouble(t);
            if (Math.abs(v) <= 1d) {
                return (float) Math.max(0d, Math.min(1d, v));
            }
            return (float) Math.max(0d, Math.min(1d, v / 255d));
        } catch (NumberFormatException e) {
            warnOnce("color-channel", "颜色通道非法（" + t + "），已按 0 处理");
            return 0f;
        }
    }

    /** 填充规则映射：Non-Zero / Even-Odd */
    public static FillRule fillRule(Rule rule) {
        // Null and any value other than Even_Odd map to non-zero.
        return rule == Rule.Even_Odd ? FillRule.EVEN_ODD : FillRule.NON_ZERO;
    }

    /**
     * 确保子路径闭合后缀。
     *
     * @param segments 线段
     * @return 闭合后的线段
     */
    public static List<PathSegment> ensureClosed(List<PathSegment> segments) {
        // Always returns a new list; [move, line, line] gains a trailing ClosePath, while an empty
        // list or one already ending in ClosePath is copied unchanged.
        List<PathSegment> out = new ArrayList<>(segments.size() + 1);
        out.addAll(segments);
        if (!segments.isEmpty() && !(segments.get(segments.size() - 1) instanceof ClosePath)) {
            out.add(ClosePath.INSTANCE);
        }
        return out;
    }

    private void warnOnce(String key, String msg) {
        // add returns true only for a new key, so later messages under the same key are dropped
        // even when their text differs.
        if (reported.add(key)) {
            logger.warn("[{}] {}", "OFD2PDF", msg);
        }
    }
}
