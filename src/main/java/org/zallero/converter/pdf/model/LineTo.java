/*
 * Immutable straight path segment to (x, y). That target is also its end point as a PathSegment,
 * and toString renders it as "x y l", e.g. "3.0 4.0 l".
 */
package org.zallero.converter.pdf.model;

/**
 * 直线：从当前点画直线到 (x, y)。
 * <p>
 * 对应 PDF 操作符 {@code l}。
 */
public final class LineTo implements PathSegment {

    private final double x;
    private final double y;

    public LineTo(double x, double y) {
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
        return x + " " + y + " l";
    }
}
