/*
 * Immutable cubic Bézier path segment made of two control points and an end point, all stored as
 * given. As a PathSegment its end point is (x3, y3), where the next segment starts. toString
 * writes the six numbers and then the operator c, in the operand order of a PDF content stream.
 */
package org.zallero.converter.pdf.model;

/**
 * 三次贝塞尔曲线：控制点 1、控制点 2、终点。
 * <p>
 * 对应 PDF 操作符 {@code c}。
 */
public final class CurveTo implements PathSegment {

    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;
    private final double x3;
    private final double y3;

    public CurveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
    }

    public double getX1() {
        return x1;
    }

    public double getY1() {
        return y1;
    }

    public double getX2() {
        return x2;
    }

    public double getY2() {
        return y2;
    }

    public double getX3() {
        return x3;
    }

    public double getY3() {
        return y3;
    }

    @Override
    public double getEndX() {
        return x3;
    }

    @Override
    public double getEndY() {
        return y3;
    }

    @Override
    public String toString() {
        // Doubles concatenate with a ".0" suffix, so (1,2,3,4,5,6) prints as "1.0 2.0 3.0 4.0 5.0
        // 6.0 c".
        return x1 + " " + y1 + " " + x2 + " " + y2 + " " + x3 + " " + y3 + " c";
    }
}
