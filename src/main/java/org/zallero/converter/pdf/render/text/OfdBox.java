/*
 * Immutable text bounding box in OFD millimetres with a top-left origin. It only stores the four
 * values, with no check on signs, and prints them as "OfdBox[x y width height]".
 */
package org.zallero.converter.pdf.render.text;

/**
 * 文字外接框（OFD 毫米，左上角为原点）（不可变）。
 */
public final class OfdBox {

    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public OfdBox(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "OfdBox[" + x + " " + y + " " + width + " " + height + "]";
    }
}
