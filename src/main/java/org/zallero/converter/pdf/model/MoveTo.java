/*
 * Immutable path segment that starts a new subpath at (x, y). That point is also its end point as
 * a PathSegment, and toString renders it as "x y m", e.g. "0.0 0.0 m".
 */
package org.zallero.converter.pdf.model;

/**
 * 移动：在 (x, y) 开始新的子路径。
 * <p>
 * 对应 PDF 操作符 {@code m}。
 */
public final class MoveTo implements PathSegment {

    private final double x;
    private final double y;

    public MoveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public double getEndX() {
        return x;
    }

    @Override
    public double getEndY() {
        return y;
    }

    @Override
    public String toString() {
        return x + " " + y + " m";
    }
}
