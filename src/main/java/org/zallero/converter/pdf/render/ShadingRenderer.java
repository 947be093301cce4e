package org.zallero.converter.pdf.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.ClosePath;
import org.zallero.converter.pdf.model.ContentCommand;
import org.zallero.converter.pdf.model.FillRule;
import org.zallero.converter.pdf.model.LineTo;
import org.zallero.converter.pdf.model.MoveTo;
import org.zallero.converter.pdf.model.PathSegment;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.converter.pdf.model.RestoreState;
import org.zallero.converter.pdf.model.SaveState;
import org.zallero.converter.pdf.model.SetAlpha;
import org.zallero.converter.pdf.model.ShadingCommand;
import org.zallero.core.basicType.ST_Pos;
import org.zallero.core.pageDescription.color.color.CT_AxialShd;
import org.zallero.core.pageDescription.color.color.CT_RadialShd;
import org.zallero.core.pageDescription.color.color.Extend;
import org.zallero.core.pageDescription.color.color.MapType;
import org.zallero.core.pageDescription.color.color.Segment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 渐变渲染器：把 OFD 轴向（{@link CT_AxialShd}）/径向（{@link CT_RadialShd}）渐变
 * 归约为 {@link ShadingCommand}
 * <p>
 * <ul>
 *   <li>坐标系：渐变起/终点经渐变效果范围矩阵（{@link #effectMatrix}）换算为 PDF 点；</li>
 *   <li>{@link MapType}：非 Direct 的映射方式按 Direct + Extend 近似，打 WARN；</li>
 *   <li>Extend：写入层经 {@link #pdfExtendArray} 取 PDF {@code /Extend [bool bool]}，
 *       渲染层经 {@link #extend} 取外延枚举；</li>
 *   <li>{@code Eccentricity/Angle} 椭圆：打 WARN，椭圆变换见 {@link #ellipticalTransform}；</li>
 *   <li>颜色段：每段经 {@link ColorResolver#resolveSegmentColor} 解析，解析不出 → 整条渐变跳过（不抛）；
 *       Position 缺省时按段序均分。</li>
 * </ul>
 */
public final class ShadingRenderer implements ContentRenderer {

    private static final Logger logger = LoggerFactory.getLogger(ShadingRenderer.class);

    private final ColorResolver colorResolver;
    /**
     * Warning keys include the usage text, so axial and radial shadings report separately. Each
     * key is logged once per renderer instance. A concurrent set lets parallel renders share it.
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    /**
     * @param colorResolver 颜色解析器（必须非空）
     */
    public ShadingRenderer(ColorResolver colorResolver) {
        // The resolver is checked up front because every stop depends on it.
        if (colorResolver == null) {
            throw new IllegalArgumentException("颜色解析器不能为空");
        }
        this.colorResolver = colorResolver;
    }

    @Override
    public String getName() {
        return "ShadingRenderer";
    }

    @Override
    public List<ContentCommand> render(Object input, RenderContext context) {
        // A null context gives an empty list instead of an exception. Both branches return a fresh
        // mutable list.
        if (context == null) {
            return new ArrayList<>();
        }
        // Any RuntimeException skips only this shading. Because the key "shading-error" is fixed,
        // only the first failure's message is logged.
        try {
            ShadingCommand cmd = null;
            if (input instanceof CT_AxialShd) {
                cmd = axial((CT_AxialShd) input, context);
            } else if (input instanceof CT_RadialShd) {
                cmd = radial((CT_RadialShd) input, context);
            }
            return cmd == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(cmd));
        } catch (RuntimeException e) {
            // 渐变归约异常只跳过这一条
            warnOnce("shading-error", "渐变渲染失败，已跳过：" + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * 轴向渐变 → {@link ShadingCommand}（{@link ShadingCommand.ShadingType#AXIAL}）
     *
     * @param axial   OFD 轴向渐变节点（含 StartPoint/EndPoint/Extend/Segments）
     * @param context 渲染上下文（供坐标系换算）
     * @return 轴向渐变命令；关键字段缺失导致无法构造合法渐变 → null（不抛）
     */
    public ShadingCommand axial(CT_AxialShd axial, RenderContext context) {
        return axial(axial, context, effectMatrix(context));
    }

    /**
     * 轴向渐变 → {@link ShadingCommand}（带外部效果范围矩阵）
     *
     * @param axial        OFD 轴向渐变节点
     * @param context      渲染上下文
     * @param effectToPage 渐变效果范围矩阵（对象坐标 → PDF 点）；传 {@code null} 时由上下文计算
     * @return 轴向渐变命令；解析不出合法方案返回 null
     */
    public ShadingCommand axial(CT_AxialShd axial, RenderContext context, AffineMatrix effectToPage) {
        ST_Pos start = axial.getStartPoint();
        ST_Pos end = axial.getEndPoint();
        if (start == null || end == null) {
            warnOnce("axial-points", "轴向渐变缺少起点或终点，已跳过");
            return null;
        }
        List<ShadingCommand.ColorStop> stops = stops(axial.getSegments(), "轴向渐变");
        if (stops == null) {
            return null;
        }
        // The effect matrix must be computed before the points are transformed; a null override
        // falls back to the context's CTM and page origin.
        AffineMatrix m = effectToPage == null ? effectMatrix(context) : effectToPage;
        double[] p0 = m.transform(start.getX(), start.getY());
        double[] p1 = m.transform(end.getX(), end.getY());
        mapTypeNotice(axial.getMapType(), axial.getMapUnit(), "轴向渐变");
        // The 1 and 0 sit where the radial call passes eccentricity and angle, so an axial shading
        // always has eccentricity 1 and angle 0.
        return new ShadingCommand(
                ShadingCommand.ShadingType.AXIAL,
                stops, extend(axial.getExtend()),
                area(), FillRule.NON_ZERO,
                p0[0], p0[1], p1[0], p1[1],
                1, 0);
    }

    /**
     * 径向渐变 → {@link ShadingCommand}（{@link ShadingCommand.ShadingType#RADIAL}）
     * <p>
     * 半径经 {@link PathRenderer#linearScale} 按矩阵的缩放因子转 PDF 点；
     * 起始半径缺省为 0，结束半径缺省为 -1。
     *
     * @param radial  OFD 径向渐变节点（含 StartPoint/EndPoint/StartRadius/EndRadius/Extend/Segments）
     * @param context 渲染上下文（供坐标系换算）
     * @return 径向渐变命令；关键字段缺失导致无法构造合法渐变 → null（不抛）
     */
    public ShadingCommand radial(CT_RadialShd radial, RenderContext context) {
        return radial(radial, context, effectMatrix(context));
    }

    /**
     * 径向渐变 → {@link ShadingCommand}（带外部效果范围矩阵）
     *
     * @param radial       OFD 径向渐变节点
     * @param context      渲染上下文
     * @param effectToPage 渐变效果范围矩阵（对象坐标 → PDF 点）；传 {@code null} 时由上下文计算
     * @return 径向渐变命令；解析不出合法方案返回 null
     */
    public ShadingCommand radial(CT_RadialShd radial, RenderContext context, AffineMatrix effectToPage) {
        ST_Pos start = radial.getStartPoint();
        ST_Pos end = radial.getEndPoint();
        if (start == null || end == null) {
            warnOnce("radial-points", "径向渐变缺少起点或终点，已跳过");
            return null;
        }
        List<ShadingCommand.ColorStop> stops = stops(radial.getSegments(), "径向渐变");
        if (stops == null) {
            return null;
        }
        double ecc = radial.getEccentricity() == null ? 1d : radial.getEccentricity().doubleValue();
        double ang = radial.getAngle() == null ? 0d : radial.getAngle().doubleValue();
        // Exact comparison against the defaults 1 and 0. Any other value only logs a warning; the
        // command still carries ecc and ang for the writer to apply.
        if (ecc != 1.0 || ang != 0.0) {
            warnOnce("radial-ellipse", "径向渐变为椭圆（Eccentricity=" + ecc + ", Angle=" + ang +
                    "）：写入器须按 ShadingRenderer.ellipticalTransform 对填充区域做同一线性变换，"
                    + "否则退化为圆形近似（长短轴偏差 " + ecc + " 倍）");
        }
        AffineMatrix m = effectToPage == null ? effectMatrix(context) : effectToPage;
        double[] p0 = m.transform(start.getX(), start.getY());
        double[] p1 = m.transform(end.getX(), end.getY());
        mapTypeNotice(radial.getMapType(), radial.getMapUnit(), "径向渐变");
        // Both radii use this single scale factor, so the ellipse set by Eccentricity/Angle does
        // not change the radii.
        double scale = PathRenderer.linearScale(m);
        double r0 = radial.getStartRadius() == null ? 0d : radial.getStartRadius().doubleValue() * scale;
        // The -1 default is not multiplied by the scale, so it reaches the command unchanged. A
        // present EndRadius is always scaled.
        double r1 = radial.getEndRadius() == null ? -1d : radial.getEndRadius().doubleValue() * scale;
        return new ShadingCommand(
                ShadingCommand.ShadingType.RADIAL,
                stops, extend(radial.getExtend()),
                area(), FillRule.NON_ZERO,
                p0[0], p0[1], p1[0], p1[1],
                ecc, ang, r0, r1);
    }

    /**
     * 椭圆渐变变换：由 Eccentricity 与 Angle 得到的线性变换矩阵，
     * 写入层对填充区域作同一线性变换以近似椭圆径向渐变。
     *
     * @param e        长短轴比（Eccentricity），非正值按 1 处理
     * @param thetaDeg Angle，单位为度
     * @return 平移分量为 0 的线性变换矩阵
     */
    public static AffineMatrix ellipticalTransform(double e, double thetaDeg) {
        // 沿 Y 轴缩放 1/e
        AffineMatrix mSq = AffineMatrix.scale(1.0, 1.0 / (e <= 0 ? 1.0 : e));
        // The angle is negated before building the rotation, so the rotation turns by -Angle.
        double theta = Math.toRadians(-thetaDeg);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        AffineMatrix rotate = new AffineMatrix(cos, sin, -sin, cos, 0, 0);
        // M = M_sq * R(-θ)
        return mSq.multiply(rotate);
    }

    /**
     * 颜色段列表 → 渐变色标列表
     * <p>
     * Position 缺省时按段序均分 {@code 0..1}；保证非递减，
     * 颜色段少于 2 个或颜色解析不出返回 null（整条跳过）。
     *
     * @param segments OFD 颜色段列表
     * @param usage    调用上下文（"轴向渐变" / "径向渐变"，打 WARN 用）
     * @return 色标列表；解析不出返回 null
     */
    List<ShadingCommand.ColorStop> stops(List<Segment> segments, String usage) {
        // Fewer than two segments cannot form a gradient, so the whole shading is skipped.
        if (segments == null || segments.size() < 2) {
            warnOnce("stops:" + usage, usage + " 的颜色段少于 2 个，已跳过");
            return null;
        }
        int n = segments.size();
        List<ShadingCommand.ColorStop> stops = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Segment seg = segments.get(i);
            PdfColor c = colorResolver.resolveSegmentColor(seg, usage + "颜色段");
            // One unresolvable colour drops the entire shading rather than leaving out a single
            // stop.
            if (c == null) {
                warnOnce("stop-color:" + usage, usage + " 的颜色段颜色无法解析，已跳过该渐变");
                return null;
            }
            Double pos = seg.getPosition();
            // A missing Position is spread evenly by index, so three segments give 0, 0.5 and 1.
            // Division by zero cannot happen because n is at least 2 here. Explicit and missing
            // positions are not reconciled with each other; only the clamp that follows orders
            // them.
            double frac = pos == null ? i / (double) (n - 1) : pos;
            stops.add(new ShadingCommand.ColorStop(frac, c));
        }
        return ensureMonotonic(stops);
    }

    /**
     * 校正 fraction 非递减：小于上一段的值静默夹平到上一段。
     */
    private static List<ShadingCommand.ColorStop> ensureMonotonic(List<ShadingCommand.ColorStop> stops) {
        List<ShadingCommand.ColorStop> out = new ArrayList<>(stops.size());
        // Starting from 0 also lifts negative fractions to 0. For example, fractions 0.5, 0.3, 0.8
        // become 0.5, 0.5, 0.8, and a leading -0.2 becomes 0. Values above 1 are kept as they are.
        double last = 0d;
        for (ShadingCommand.ColorStop s : stops) {
            double f = Math.max(last, s.getFraction());
            out.add(new ShadingCommand.ColorStop(f, s.getColor()));
            last = f;
        }
        return out;
    }

    /**
     * {@link Extend} → 命令外延枚举
     * <p>
     * {@code null} 与 {@code _0} 不外延，其余均为 PAD。
     *
     * @param e OFD 外延枚举，可为 null
     * @return {@link ShadingCommand.Extend}
     */
    public static ShadingCommand.Extend extend(Extend e) {
        // _1, _2 and _3 all map to PAD, so this enum loses which end is extended. pdfExtendArray
        // keeps that per-end information.
        if (e == null || e == Extend._0) {
            return ShadingCommand.Extend.NONE;
        }
        return ShadingCommand.Extend.PAD;
    }

    /**
     * {@link Extend} → PDF {@code /Extend [bool bool]}
     * <p>
     * {@code _0 → [false false]}、{@code _1 → [true false]}、
     * {@code _2 → [false true]}、{@code _3 → [true true]}，null 按 {@code [false false]}。
     *
     * @param e OFD 外延枚举，可为 null
     * @return PDF {@code [startExtend, endExtend]}
     */
    public static boolean[] pdfExtendArray(Extend e) {
        if (e == null) {
            return new boolean[]{false, false};
        }
        switch (e) {
            case _1: return new boolean[]{true, false};
            case _2: return new boolean[]{false, true};
            case _3: return new boolean[]{true, true};
            case _0:
            default: return new boolean[]{false, false};
        }
    }

    /**
     * MapType 降级通告：非 Direct 的映射方式按 Direct + Extend 近似，每个调用上下文打 1 次 WARN。
     *
     * @param mapType OFD 颜色映射方式，可为 null
     * @param mapUnit 映射单位（mm），可为 null（仅日志）
     * @param usage   调用上下文（打 WARN 用）
     */
    private void mapTypeNotice(MapType mapType, Double mapUnit, String usage) {
        if (mapType == null || mapType == MapType.Direct) {
            return;
        }
        warnOnce("maptype:" + usage, usage + " 的 MapType=" + mapType +
                "（MapUnit=" + mapUnit + "mm）：PDF 渐变仅支持单次颜色映射，已按 Direct + Extend 近似绘制，循环/镜像段缺失（降级不阻断）");
    }

    /**
     * {@code MapUnit} 毫米 → 点换算。
     *
     * @param mapUnit OFD MapUnit（毫米）
     * @return 换算后的点值；缺省或非正值 → -1
     */
    public static double mapUnitPt(Double mapUnit) {
        // Missing, zero or negative MapUnit gives -1 instead of a point value.
        if (mapUnit == null || mapUnit <= 0) {
            return -1d;
        }
        return CoordSystem.mmToPt(mapUnit);
    }

    /**
     * 由上下文的当前 CTM 与页面原点、页高计算渐变效果范围矩阵（对象坐标 → PDF 点）。
     *
     * @param ctx 渲染上下文
     * @return 渐变效果范围矩阵
     */
    private static AffineMatrix effectMatrix(RenderContext ctx) {
        return CoordSystem.objectToPage(null, ctx.getCurrentCtm(),
                ctx.getPageX0Mm(), ctx.getPageY0Mm(), ctx.getPageHeightMm());
    }

    /**
     * 渐变面域：单位正方形 (0,0)-(1,1) 的闭合路径。
     *
     * @return 矩形路径段列表
     */
    private static List<PathSegment> area() {
        // A new list is built on every call, so one command changing its path cannot affect
        // another.
        List<PathSegment> path = new ArrayList<>(5);
        path.add(new MoveTo(0, 0));
        path.add(new LineTo(1, 0));
        path.add(new LineTo(1, 1));
        path.add(new LineTo(0, 1));
        path.add(ClosePath.INSTANCE);
        return path;
    }

    /**
     * 给渐变命令包上图形状态保存/恢复与透明度设置。
     *
     * @param sh    渐变命令
     * @param alpha 渐变透明度（0~1）
     * @return {@link SaveState} + {@link SetAlpha} + {@link ShadingCommand} + {@link RestoreState}
     */
    public static List<ContentCommand> withState(ShadingCommand sh, float alpha) {
        List<ContentCommand> out = new ArrayList<>(4);
        // The state is saved before the alpha is set, so the RestoreState after the shading undoes
        // the alpha for later content.
        out.add(SaveState.INSTANCE);
        out.add(SetAlpha.of(alpha));
        out.add(sh);
        out.add(RestoreState.INSTANCE);
        return out;
    }

    private void warnOnce(String key, String msg) {
        if (reported.add(key)) {
            logger.warn("[{}] {}", "OFD2PDF", msg);
        }
    }
}
