/*
 * Immutable page-space command that fills one rectangle with one colour; the constructor rejects a
 * null area or colour, so the getters never return null.
 */
package org.zallero.converter.pdf.model;

/**
 * 矩形填充指令（page 空间）。
 *
 * <p>不变量：rect 非空；fillColor 非空。
 */
public final class RectCommand extends AbstractCommand {

    /** 矩形区域。 */
    private final Box rect;

    /** 填充颜色。 */
    private final PdfColor fillColor;

    public RectCommand(Box rect, PdfColor fillColor) {
        // The coordinate space is fixed to PAGE, and this class has no constructor that takes
        // another space.
        super(CoordSpace.PAGE);
        if (rect == null) {
            throw new IllegalArgumentException("矩形区域不能为空");
        }
        if (fillColor == null) {
            throw new IllegalArgumentException("填充颜色不能为空");
        }
        this.rect = rect;
        this.fillColor = fillColor;
    }

    public Box getRect() {
        return rect;
    }

    public PdfColor getFillColor() {
        return fillColor;
    }

    @Override
    public String toString() {
        return "Rect(" + rect + ", " + fillColor + ")";
    }
}
