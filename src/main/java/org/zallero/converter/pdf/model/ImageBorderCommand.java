/*
 * Immutable page-space command describing a border drawn around an image rectangle, with line
 * width, corner radius, color, dash pattern and the source image's encoding. The constructor
 * rejects a null rectangle or color, turns negative width or radius into 0, and substitutes a
 * solid pattern for a null dash. The corner radius is additionally capped when read.
 */
package org.zallero.converter.pdf.model;

import org.zallero.converter.pdf.font.ImageEncoding;

/**
 * 图片边框命令。
 *
 * <p>在页面坐标系下表达图片对象的边框、虚线或圆角矩形。</p>
 */
public final class ImageBorderCommand extends AbstractCommand {

    private final Box rect;
    private final double lineWidthPt;
    private final double cornerRadiusPt;
    private final PdfColor color;
    private final DashPattern dashPattern;
    private final ImageEncoding sourceEncoding;

    public ImageBorderCommand(Box rect, double lineWidthPt, double cornerRadiusPt,
                              PdfColor color, DashPattern dashPattern, ImageEncoding sourceEncoding) {
        super(CoordSpace.PAGE);
        if (rect == null) {
            throw new IllegalArgumentException("\u8fb9\u6846\u77e9\u5f62\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (color == null) {
            throw new IllegalArgumentException("\u8fb9\u6846\u989c\u8272\u4e0d\u80fd\u4e3a\u7a7a");
        }
        this.rect = rect;
        this.lineWidthPt = lineWidthPt < 0 ? 0 : lineWidthPt;
        this.cornerRadiusPt = cornerRadiusPt < 0 ? 0 : cornerRadiusPt;
        this.color = color;
        this.dashPattern = dashPattern == null ? DashPattern.SOLID : dashPattern;
        // sourceEncoding may be null and is kept as given.
        this.sourceEncoding = sourceEncoding;
    }

    public Box getRect() {
        return rect;
    }

    public double getLineWidthPt() {
        return lineWidthPt;
    }

    /**
     * The radius is capped at half the shorter side so opposite corners never overlap. For
     * example, a 40×10 rectangle with radius 8 has a cap of 5 and yields 5.
     */
    public double getEffectiveCornerRadiusPt() {
        double max = Math.min(rect.getWidth(), rect.getHeight()) / 2.0d;
        return Math.min(cornerRadiusPt, max);
    }

    public PdfColor getColor() {
        return color;
    }

    public DashPattern getDashPattern() {
        return dashPattern;
    }

    public ImageEncoding getSourceEncoding() {
        return sourceEncoding;
    }

    @Override
    public String toString() {
        // Prints the stored radius, not the capped one.
        return "ImageBorder(" + rect + ", w=" + lineWidthPt + ", r=" + cornerRadiusPt + ")";
    }
}
