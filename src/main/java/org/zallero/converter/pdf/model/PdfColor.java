package org.zallero.converter.pdf.model;

import java.util.Arrays;

/**
 * 中立的颜色值。
 */
public final class PdfColor {

    /** 黑色 */
    public static final PdfColor BLACK = rgb(0f, 0f, 0f);

    /** 白色 */
    public static final PdfColor WHITE = rgb(1f, 1f, 1f);

    /**
     * 颜色空间。分量数量随颜色空间而变：GRAY 1 通道、RGB 3 通道、CMYK 4 通道。
     */
    public enum ColorSpace {
        /**
         * The number passed to each constant is that space's channel count, which the constructor
         * enforces.
         */
        GRAY(1),
        RGB(3),
        CMYK(4);

        private final int componentCount;

        ColorSpace(int componentCount) {
            this.componentCount = componentCount;
        }

        /** @return 该颜色空间的颜色分量数量 */
        public int getComponentCount() {
            return componentCount;
        }
    }

    /** 颜色空间 */
    private final ColorSpace colorSpace;

    /** 颜色分量，归一化到 [0, 1]，长度等于 {@link #colorSpace} 的分量数量 */
    private final float[] channels;

    /** 不透明度，[0, 1]，1.0 表示完全不透明 */
    private final float opacity;

    /**
     * @param colorSpace 颜色空间，不能为空
     * @param opacity    不透明度
     * @param channels   颜色分量，数量必须与颜色空间一致
     */
    public PdfColor(ColorSpace colorSpace, float opacity, float... channels) {
        if (colorSpace == null) {
            throw new IllegalArgumentException("\u989c\u8272\u7a7a\u95f4\u4e0d\u80fd\u4e3a\u7a7a");
        }
        // The channel count must match the colour space. For example, RGB with 4 values is
        // rejected.
        if (channels == null || channels.length != colorSpace.getComponentCount()) {
            throw new IllegalArgumentException(colorSpace + " \u9700\u8981 " + colorSpace.getComponentCount() + " \u4e2a\u901a\u9053");
        }
        this.colorSpace = colorSpace;
        // The channels are copied and clamped, so later changes to the varargs array do not affect
        // this colour.
        this.channels = new float[channels.length];
        for (int i = 0; i < channels.length; i++) {
            this.channels[i] = clamp(channels[i]);
        }
        this.opacity = clamp(opacity);
    }

    /**
     * @param gray 灰度 [0, 1]
     * @return 不透明灰度颜色
     */
    public static PdfColor gray(float gray) {
        return new PdfColor(ColorSpace.GRAY, 1f, gray);
    }

    /**
     * @param r 红色[0, 1]
     * @param g 绿色[0, 1]
     * @param b 蓝色[0, 1]
     * @return 不透明 RGB 颜色
     */
    public static PdfColor rgb(float r, float g, float b) {
        return new PdfColor(ColorSpace.RGB, 1f, r, g, b);
    }

    /**
     * @param c 青色 [0, 1]
     * @param m 品红 [0, 1]
     * @param y 黄色 [0, 1]
     * @param k 黑色 [0, 1]
     * @return 不透明 CMYK 颜色
     */
    public static PdfColor cmyk(float c, float m, float y, float k) {
        return new PdfColor(ColorSpace.CMYK, 1f, c, m, y, k);
    }

    /**
     * 由当前颜色派生一个不同透明度的新颜色。
     *
     * @param newOpacity 新的不透明度 [0, 1]
     * @return 与当前颜色分量一致、透明度不同的新颜色
     */
    public PdfColor withOpacity(float newOpacity) {
        // The channels are already clamped, so only the new opacity can change.
        return new PdfColor(this.colorSpace, newOpacity, this.channels);
    }

    /** @return 颜色空间 */
    public ColorSpace getColorSpace() {
        return colorSpace;
    }

    /** @return 颜色分量数量 */
    public int getComponentCount() {
        return channels.length;
    }

    /**
     * @param index 分量下标
     * @return 归一化到 [0, 1] 的分量值
     */
    public float getChannel(int index) {
        // An index outside the channel count throws ArrayIndexOutOfBoundsException.
        return channels[index];
    }

    /** @return 颜色分量副本 */
    public float[] getChannels() {
        return channels.clone();
    }

    /** @return 不透明度 [0, 1] */
    public float getOpacity() {
        return opacity;
    }

    private static float clamp(float v) {
        // NaN and both infinities become 0, so +Infinity gives 0, not 1. Other values are clamped:
        // 1.5 gives 1 and -0.2 gives 0.
        if (Float.isNaN(v) || Float.isInfinite(v)) {
            return 0f;
        }
        if (v < 0f) {
            return 0f;
        }
        return Math.min(v, 1f);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PdfColor)) {
            return false;
        }
        PdfColor that = (PdfColor) o;
        // Comparison uses the clamped values, so rgb(2,0,0) equals rgb(1,0,0).
        return this.colorSpace == that.colorSpace
                && Float.compare(this.opacity, that.opacity) == 0
                && Arrays.equals(this.channels, that.channels);
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals, so equal colours hash alike.
        int result = colorSpace.hashCode();
        result = 31 * result + Float.hashCode(opacity);
        result = 31 * result + Arrays.hashCode(channels);
        return result;
    }

    @Override
    public String toString() {
        return colorSpace + Arrays.toString(channels) + " alpha=" + opacity;
    }
}
