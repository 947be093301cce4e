/*
 * Holds the fully inherited stroke settings, colours, fill and stroke switches and opacity as an
 * immutable value. The constructor normalises its input: a null cap or join becomes BUTT or MITER,
 * a null dash becomes an empty array, the dash is copied, and alpha is clamped. All fields are
 * final, so a style is varied only through derive, which feeds current values plus non-null
 * overrides back through the constructor. Every derived instance is therefore normalised the same
 * way.
 */
package org.zallero.converter.style;

/**
 * 解析后的有效样式（所有继承已折叠）
 * <p>
 * 不可变值对象。包含描边线式（LineWidth/Cap/Join/MiterLimit/DashOffset/DashPattern），
 * 填充/描边颜色（RGB 不含 alpha，统一由 {@link #alpha} 表达）以及填充/描边开关。
 * <p>
 * 虚线图案数组在构造与读取时均做防御式拷贝。
 */
public final class ResolvedStyle {

    /**
     * 线宽
     */
    private final double lineWidth;
    /**
     * 线端点样式
     */
    private final LineCapStyle lineCap;
    /**
     * 线条连接样式
     */
    private final LineJoinStyle lineJoin;
    /**
     * 尖角长度比
     */
    private final double miterLimit;
    /**
     * 虚线起始位置
     */
    private final double dashOffset;
    /**
     * 虚线图案；实线时长度为 0
     */
    private final double[] dashPattern;
    /**
     * 填充颜色 RGB(不含alpha)；null 表示未设置
     */
    private final Integer fillColor;
    /**
     * 描边颜色 RGB(不含alpha)；null 表示未设置
     */
    private final Integer strokeColor;
    /**
     * 是否填充
     */
    private final boolean fill;
    /**
     * 是否描边
     */
    private final boolean stroke;
    /**
     * 透明度（0.0=全透明, 1.0=不透明）
     */
    private final double alpha;

    /**
     * Line width, miter limit and dash offset are stored as given, with no range checks; colours
     * stay null when not provided, and readers such as StyleResolver treat null as unset and apply
     * their own fallbacks.
     */
    public ResolvedStyle(double lineWidth,
                         LineCapStyle lineCap,
                         LineJoinStyle lineJoin,
                         double miterLimit,
                         double dashOffset,
                         double[] dashPattern,
                         Integer fillColor,
                         Integer strokeColor,
                         boolean fill,
                         boolean stroke,
                         double alpha) {
        this.lineWidth = lineWidth;
        this.lineCap = lineCap == null ? LineCapStyle.BUTT : lineCap;
        this.lineJoin = lineJoin == null ? LineJoinStyle.MITER : lineJoin;
        this.miterLimit = miterLimit;
        this.dashOffset = dashOffset;
        // Copying means later writes to the caller's array cannot change this style; null maps to
        // a zero-length array, meaning a solid line.
        this.dashPattern = dashPattern == null ? new double[0] : dashPattern.clone();
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.fill = fill;
        this.stroke = stroke;
        // 钳至 [0,1]
        this.alpha = Math.max(0d, Math.min(1d, alpha));
    }

    public double getLineWidth() {
        return lineWidth;
    }

    public LineCapStyle getLineCap() {
        return lineCap;
    }

    public LineJoinStyle getLineJoin() {
        return lineJoin;
    }

    public double getMiterLimit() {
        return miterLimit;
    }

    public double getDashOffset() {
        return dashOffset;
    }

    public double[] getDashPattern() {
        // Returns a fresh copy each time, so mutating the result leaves the style unchanged.
        return dashPattern.clone();
    }

    public Integer getFillColor() {
        // Null means no colour has been set at any level.
        return fillColor;
    }

    public Integer getStrokeColor() {
        return strokeColor;
    }

    public boolean isFill() {
        return fill;
    }

    public boolean isStroke() {
        return stroke;
    }

    /**
     * 获取有效透明度
     *
     * @return 透明度（0.0=全透明, 1.0=不透明）
     */
    public double getAlpha() {
        return alpha;
    }

    /**
     * 派生样式：以当前值为基，逐项替换“非 null” 项
     *
     * @param lineWidth   线宽（null 沿用当前值）
     * @param lineCap     线端点样式（null 沿用当前值）
     * @param lineJoin    线条连接样式（null 沿用当前值）
     * @param miterLimit  尖角长度比（null 沿用当前值）
     * @param dashOffset  虚线起始位置（null 沿用当前值）
     * @param dashPattern 虚线图案（null 沿用当前值）
     * @param fillColor   填充颜色 RGB（null 沿用当前值）
     * @param strokeColor 描边颜色 RGB（null 沿用当前值）
     * @param fill        填充开关（null 沿用当前值）
     * @param stroke      描边开关（null 沿用当前值）
     * @param alpha       透明度（null 沿用当前值）
     * @return 新样式，自身不变
     */
    public ResolvedStyle derive(Double lineWidth,
                                LineCapStyle lineCap,
                                LineJoinStyle lineJoin,
                                Double miterLimit,
                                Double dashOffset,
                                double[] dashPattern,
                                Integer fillColor,
                                Integer strokeColor,
                                Boolean fill,
                                Boolean stroke,
                                Double alpha) {
        // Each argument is checked on its own. Because null means keep, derive can override a
        // colour but never reset it to unset; only the constructor can do that. An empty dash
        // array, unlike null, does replace an inherited dash. Example: on a style of width 0.353,
        // derive(2.0, all others null) returns width 2.0 with everything else equal.
        return new ResolvedStyle(
                lineWidth == null ? this.lineWidth : lineWidth,
                lineCap == null ? this.lineCap : lineCap,
                lineJoin == null ? this.lineJoin : lineJoin,
                miterLimit == null ? this.miterLimit : miterLimit,
                dashOffset == null ? this.dashOffset : dashOffset,
                dashPattern == null ? this.dashPattern : dashPattern,
                fillColor == null ? this.fillColor : fillColor,
                strokeColor == null ? this.strokeColor : strokeColor,
                fill == null ? this.fill : fill,
                stroke == null ? this.stroke : stroke,
                alpha == null ? this.alpha : alpha
        );
    }
}
