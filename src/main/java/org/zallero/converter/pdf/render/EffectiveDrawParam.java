/*
 * Holds an immutable set of stroke and fill settings with lengths in millimetres. Instances start
 * from defaults() and are layered with override, where each null argument keeps the current value.
 * The constructor is package-private and checks nothing. Range rules therefore come from callers
 * such as GraphicsStateResolver, which drops negative widths and non-positive miter limits and
 * clamps alpha before calling override. Colors are carried as untyped objects and passed through
 * unchanged.
 */
package org.zallero.converter.pdf.render;

import org.zallero.converter.pdf.model.DashPattern;
import org.zallero.converter.pdf.model.LineCap;
import org.zallero.converter.pdf.model.LineJoin;

/**
 * 最终生效的绘制参数（不可变）。
 *
 * <p>将 {@link org.zallero.core.pageDescription.drawParam.CT_DrawParam} 各字段整理为有语义的
 * 默认值，便于渲染端一次性读取，不再逐字段判空。</p>
 *
 * <p>默认值：</p>
 * <ul>
 *     <li>线宽 0.353 mm</li>
 *     <li>线冒样式 Butt</li>
 *     <li>连接样式 Miter</li>
 *     <li>斜接限制 3.528 mm</li>
 *     <li>虚线模式：实线</li>
 *     <li>透明度 255（不透明）</li>
 *     <li>填充/描边颜色：null</li>
 * </ul>
 */
public final class EffectiveDrawParam {

    /** 默认线宽（mm） */
    public static final double DEFAULT_LINE_WIDTH_MM = 0.353;

    /** 默认斜接限制（mm） */
    public static final double DEFAULT_MITER_LIMIT = 3.528;

    /** 默认不透明 */
    public static final int DEFAULT_ALPHA = 255;

    /**
     * Millimetres; the sign is not checked here.
     */
    private final double lineWidthMm;
    private final LineCap lineCap;
    private final LineJoin lineJoin;
    private final double miterLimit;
    /**
     * Because override treats null as keep, a null dash pattern can only come from the
     * constructor, not from override.
     */
    private final DashPattern dashPattern;
    /**
     * The 0-255 range holds only because callers clamp the value; the constructor stores any int.
     */
    private final int alpha;
    /**
     * Null means unspecified, and since override also treats null as keep, a color that has been
     * set cannot be cleared by a later override.
     */
    private final Object fillColor;
    private final Object strokeColor;

    /**
     * Stores values as given, with no validation or copying.
     */
    EffectiveDrawParam(double lineWidthMm,
                       LineCap lineCap,
                       LineJoin lineJoin,
                       double miterLimit,
                       DashPattern dashPattern,
                       int alpha,
                       Object fillColor,
                       Object strokeColor) {
        this.lineWidthMm = lineWidthMm;
        this.lineCap = lineCap;
        this.lineJoin = lineJoin;
        this.miterLimit = miterLimit;
        this.dashPattern = dashPattern;
        this.alpha = alpha;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    /**
     * 返回默认值。
     *
     * @return 默认绘制参数实例
     */
    public static EffectiveDrawParam defaults() {
        // Returns a new instance on each call, with both colors null.
        return new EffectiveDrawParam(
                DEFAULT_LINE_WIDTH_MM,
                LineCap.BUTT,
                LineJoin.MITER,
                DEFAULT_MITER_LIMIT,
                DashPattern.SOLID,
                DEFAULT_ALPHA,
                null,
                null
        );
    }

    /** 线宽（mm） */
    public double getLineWidthMm() {
        return lineWidthMm;
    }

    /** 线冒样式 */
    public LineCap getLineCap() {
        return lineCap;
    }

    /** 连接样式 */
    public LineJoin getLineJoin() {
        return lineJoin;
    }

    /** 斜接限制（mm） */
    public double getMiterLimit() {
        return miterLimit;
    }

    /** 虚线模式 */
    public DashPattern getDashPattern() {
        return dashPattern;
    }

    /** 透明度 0-255 */
    public int getAlpha() {
        return alpha;
    }

    /**
     * 填充颜色（透传上层给出的值，类型未定）。
     *
     * <p>{@code null} 表示未指定。</p>
     */
    public Object getFillColor() {
        return fillColor;
    }

    /**
     * 描边颜色（同 {@link #getFillColor()} 语义）。
     */
    public Object getStrokeColor() {
        return strokeColor;
    }

    /**
     * 派生一个修改了部分字段的新实例（其他字段沿用当前值）。
     * 用于 {@code GraphicsStateResolver} 的链式累积。
     *
     * @param lineWidthMm 线宽（null 表示不覆盖）
     * @param lineCap     线冒（null 不覆盖）
     * @param lineJoin    连接（null 不覆盖）
     * @param miterLimit  斜接限制（null 不覆盖）
     * @param dashPattern 虚线模式（null 不覆盖）
     * @param alpha       透明度 0-255（null 不覆盖）
     * @param fillColor   填充颜色（null 不覆盖）
     * @param strokeColor 描边颜色（null 不覆盖）
     * @return 新的 EffectiveDrawParam
     */
    EffectiveDrawParam override(Double lineWidthMm,
                                LineCap lineCap,
                                LineJoin lineJoin,
                                Double miterLimit,
                                DashPattern dashPattern,
                                Integer alpha,
                                Object fillColor,
                                Object strokeColor) {
        // Each argument that is null keeps the current field, and a non-null boxed value replaces
        // it. For example, on defaults(), override(0.5, null, null, null, null, 128, null, null)
        // gives width 0.5 mm and alpha 128, while the cap stays BUTT and the miter limit stays
        // 3.528.
        return new EffectiveDrawParam(
                lineWidthMm == null ? this.lineWidthMm : lineWidthMm,
                lineCap == null ? this.lineCap : lineCap,
                lineJoin == null ? this.lineJoin : lineJoin,
                miterLimit == null ? this.miterLimit : miterLimit,
                dashPattern == null ? this.dashPattern : dashPattern,
                alpha == null ? this.alpha : alpha,
                fillColor == null ? this.fillColor : fillColor,
                strokeColor == null ? this.strokeColor : strokeColor
        );
    }

    @Override
    public String toString() {
        // The fill and stroke colors are left out of this text.
        return "EffectiveDrawParam(w=" + lineWidthMm + "mm, "
                + lineCap + ", " + lineJoin
                + ", miter=" + miterLimit
                + ", " + dashPattern
                + ", alpha=" + alpha + ")";
    }
}
