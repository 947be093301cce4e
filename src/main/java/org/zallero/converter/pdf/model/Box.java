/*
 * Immutable rectangle that stores x, y, width and height as given and only exposes getters.
 * toString prints the four values in constructor order, e.g. "[1.0 2.0 3.0 4.0]".
 */
package org.zallero.converter.pdf.model;

/**
 * 矩形 (x, y, width, height)（不可变）。单位与 y 的含义由上下文决定，不做校验。
 */
public final class Box {

    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public Box(double x, double y, double width, double height) {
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
        return "[" + x + " " + y + " " + width + " " + height + "]";
    }
}
