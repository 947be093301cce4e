/*
 * Immutable pair of a CanvasPaint and an opacity that the constructor clamps to [0,1], so 1.4 is
 * stored as 1.0 and -0.2 as 0.0.
 */
package org.zallero.converter.renderer;

/**
 * 已解析的填充/描边颜料及其不透明度。
 */
public final class ResolvedPaint {

    private final CanvasPaint paint;
    private final float opacity;

    /**
     * @param paint   颜料
     * @param opacity 不透明度，截断到 [0,1]
     */
    public ResolvedPaint(CanvasPaint paint, float opacity) {
        this.paint = paint;
        this.opacity = Math.max(0f, Math.min(1f, opacity));
    }

    public CanvasPaint getPaint() {
        return paint;
    }

    public float getOpacity() {
        return opacity;
    }
}
