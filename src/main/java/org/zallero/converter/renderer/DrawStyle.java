package org.zallero.converter.renderer;

import java.awt.BasicStroke;

/**
 * 绘图样式；抽象后的画笔刷（描边）属性；在路径的描边阶段使用
 */
public final class DrawStyle {

    /**
     * 线条宽度（浮点型，单位：像素)
     */
    private final float lineWidth;
    /**
     * 破折号样式（null 表示实线；其它表示破折号模式，如[8,4]表示"8像素绘制,4像素留白"）
     */
    private final float[] dashArray;
    /**
     * 虚线起始偏移（单位：像素）
     */
    private final float dashPhase;
    /**
     * 线条端点样式（0 = 平头 (butt)，1 = 圆头 (round)，2 = 方头 (square)）
     */
    private final int cap;
    /**
     * 线条连接处样式（0 = 斜接 (miter)，1 = 圆角连接 (round)，2 = 斜角连接 (bevel)）
     */
    private final int join;
    /**
     * 斜接限制，仅在 join = 0（斜接）时生效，用于限制急剧转弯时的尖角长度
     */
    private final float miterLimit;

    /**
     * 构造器
     *
     * @param lineWidth
     *            线宽
     * @param dashArray
     *            实、虚线段
     * @param dashPhase
     *            虚线偏移
     * @param cap
     *            端点样式
     * @param join
     *            连接样式
     * @param miterLimit
     *            斜接限制
     */
    public DrawStyle(float lineWidth,
                     float[] dashArray,
                     float dashPhase,
                     int cap,
                     int join,
                     float miterLimit) {
        // Only the width is checked here. Cap, join, miter limit and dash values are checked by
        // BasicStroke when toStroke runs.
        if (lineWidth <= 0f) {
            throw new IllegalArgumentException("线宽必须大于 0，单位：像素");
        }
        this.lineWidth = lineWidth;
        // An empty dash array is stored as null, which means a solid line. A non-empty array is
        // copied, so later changes made by the caller do not reach this style.
        this.dashArray = dashArray == null || dashArray.length == 0
                ? null
                : dashArray.clone();
        this.dashPhase = dashPhase;
        this.cap = cap;
        this.join = join;
        this.miterLimit = miterLimit;
    }

    /**
     * 默认实线笔刷样式
     *
     * @return 默认实线笔刷样式
     */
    public static DrawStyle defaultStyle() {
        // Width 1, solid, cap 0 (butt), join 0 (miter), miter limit 10.
        return new DrawStyle(1f, null, 0f, 0, 0, 10f);
    }

    /**
     * 创建一个新的笔刷样式，其线宽修改为指定值
     *
     * @param lineWidth
     *            新线宽（单位：像素）
     * @return 新的笔刷样式
     */
    public DrawStyle withLineWidth(float lineWidth) {
        // The stored dash array is shared with the new instance. Neither instance writes to it,
        // and getDashArray hands out copies.
        return new DrawStyle(lineWidth, this.dashArray, this.dashPhase, this.cap, this.join, this.miterLimit);
    }

    /**
     * 获取线条宽度
     *
     * @return 线条宽度（单位：像素)
     */
    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * 获取线条虚线样式
     *
     * @return 线段样式，null表示实线
     */
    public float[] getDashArray() {
        return dashArray == null ? null : dashArray.clone();
    }

    /**
     * 获取虚线偏移
     *
     * <p>单位：像素
     *
     * @return 虚线偏移信息
     */
    public float getDashPhase() {
        return dashPhase;
    }

    /**
     * 获取线条端点样式
     *
     * <p>可选值：</p>
     * <ul>
     *     <li>0 = 平头 (butt)</li>
     *     <li>1 = 圆头 (round)</li>
     *     <li>2 = 方头 (square)</li>
     * </ul>
     *
     * <p>直接解释为Java2D端点样式，无需转换</p>
     *
     * @return 端点样式
     */
    public int getCap() {
        return cap;
    }

    /**
     * 获取线条连接处样式
     *
     * <p>可选值：</p>
     * <ul>
     *     <li>0 = 斜接 (miter)</li>
     *     <li>1 = 圆角连接 (round)</li>
     *     <li>2 = 斜角连接 (bevel)</li>
     * </ul>
     *
     * @return 线条连接处样式
     */
    public int getJoin() {
        return join;
    }

    /**
     * 获取斜接限制
     *
     * @return 斜接限制
     */
    public float getMiterLimit() {
        return miterLimit;
    }

    /**
     * 将该DrawStyle转换为Java2D的BasicStroke,可直接set到{@code Graphics2D#setStroke()}中
     * 以影响后续绘制的路径。
     *
     * @return BasicStroke 描边信息
     */
    public BasicStroke toStroke() {
        if (dashArray == null) {
            // cap and join are passed as they are, because they use the same numbers as
            // BasicStroke's CAP_ and JOIN_ constants. Other values make the BasicStroke
            // constructor throw IllegalArgumentException.
            return new BasicStroke(lineWidth, cap, join, miterLimit);
        }
        return new BasicStroke(lineWidth, cap, join, miterLimit, dashArray, dashPhase);
    }

    @Override
    public String toString() {
        return "DrawStyle{" +
                "lineWidth=" + lineWidth +
                ", dash=" + (dashArray == null ? "solid" : dashArray.length + "段") +
                '}';
    }
}
