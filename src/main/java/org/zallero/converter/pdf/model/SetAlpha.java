package org.zallero.converter.pdf.model;

/**
 * 透明度指令（填充 ca 与描边 CA）。
 *
 * <p>不变量：alpha 在构造时钳制到 [0,1]；NaN 视为 0。
 */
public final class SetAlpha extends AbstractCommand {

    /** 填充（ca）透明度 [0,1]。 */
    private final float fillAlpha;

    /** 描边（CA）透明度 [0,1]。 */
    private final float strokeAlpha;

    /**
     * @param fillAlpha   填充透明度 [0,1]
     * @param strokeAlpha 描边透明度 [0,1]
     */
    public SetAlpha(float fillAlpha, float strokeAlpha) {
        super(CoordSpace.PAGE);
        // Both values are clamped here, so every factory shares the same range rule.
        this.fillAlpha = clamp(fillAlpha);
        this.strokeAlpha = clamp(strokeAlpha);
    }

    /**
     * 便捷构造：填充与描边透明度相同。
     *
     * @param alpha 透明度 [0,1]
     * @return SetAlpha
     */
    public static SetAlpha of(float alpha) {
        return new SetAlpha(alpha, alpha);
    }

    /**
     * 由 OFD Alpha(0–255) 整数刻度构造（[0,255]→[0,1]）；{@code null} 视为不透明。
     *
     * @param alpha0to255 OFD 0–255 Alpha，可为 null
     * @return SetAlpha（填充与描边同值）
     */
    public static SetAlpha fromOfd(Integer alpha0to255) {
        // A null alpha means fully opaque. For example, 128 gives about 0.502, while 300 gives
        // about 1.18 and is then clamped to 1.
        float a = (alpha0to255 == null) ? 1.0f : alpha0to255 / 255.0f;
        return new SetAlpha(a, a);
    }

    public float getFillAlpha() {
        return fillAlpha;
    }

    public float getStrokeAlpha() {
        return strokeAlpha;
    }

    private static float clamp(float v) {
        // This is checked first because Math.max and Math.min return NaN for a NaN argument, so
        // clamping alone would keep it.
        if (Float.isNaN(v)) {
            return 0.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, v));
    }

    @Override
    public String toString() {
        return "SetAlpha(ca=" + fillAlpha + ", CA=" + strokeAlpha + ")";
    }
}
