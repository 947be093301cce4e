/*
 * Converts SVG endpoint-style elliptical arcs into center-parameterized arcs and splits those into
 * pieces of at most 90 degrees. arcToCenter turns an EllipseArc into a CenterArc and may enlarge
 * the radii on the way. splitIntoUnitArcs takes that CenterArc and calls pointOnEllipse to find
 * each intermediate piece's endpoint. The two nested classes are immutable holders whose private
 * fields the outer methods read directly. arcToCenter returns null for degenerate input, and
 * splitIntoUnitArcs throws on null, so callers must check the result before passing it on.
 */
package org.zallero.converter.pdf.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 几何数学
 */
public final class Geometry {

    /** 几何运算容差 */
    public static final double EPSILON = 1e-9d;

    /** 单段最大圆弧角 */
    public static final double MAX_UNIT_ARC_ANGLE = Math.PI / 2.0d;

    /** 退化分母容差 */
    private static final double DEGENERATE_DENOMINATOR = 1e-12d;

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private Geometry() {
        // 工具类
    }

    /**
     * SVG 端点参数圆弧。
     *
     * <p>{@code rotation} 使用弧度，{@code startX/startY} 是当前点，{@code endX/endY} 是终点。
     */
    public static final class EllipseArc {
        private final double startX;
        private final double startY;
        private final double rx;
        private final double ry;
        private final double rotation;
        private final boolean largeArc;
        private final boolean sweep;
        private final double endX;
        private final double endY;

        /**
         * Stores values as given without validation; negative radii are accepted because
         * arcToCenter uses their absolute values.
         */
        public EllipseArc(double startX, double startY, double rx, double ry, double rotation,
                          boolean largeArc, boolean sweep, double endX, double endY) {
            this.startX = startX;
            this.startY = startY;
            this.rx = rx;
            this.ry = ry;
            this.rotation = rotation;
            this.largeArc = largeArc;
            this.sweep = sweep;
            this.endX = endX;
            this.endY = endY;
        }

        public double getStartX() {
            return startX;
        }

        public double getStartY() {
            return startY;
        }

        public double getRx() {
            return rx;
        }

        public double getRy() {
            return ry;
        }

        public double getRotation() {
            return rotation;
        }

        public boolean isLargeArc() {
            return largeArc;
        }

        public boolean isSweep() {
            return sweep;
        }

        public double getEndX() {
            return endX;
        }

        public double getEndY() {
            return endY;
        }
    }

    /**
     * 中心参数圆弧。
     *
     * <p>角度单位为弧度。
     */
    public static final class CenterArc {
        private final double cx;
        private final double cy;
        private final double rx;
        private final double ry;
        private final double rotation;
        private final double startAngle;
        private final double sweepAngle;
        private final double endX;
        private final double endY;

        /**
         * The endpoint is stored alongside the angles so that splitting can hand the exact
         * original endpoint to the last piece.
         */
        public CenterArc(double cx, double cy, double rx, double ry, double rotation,
                         double startAngle, double sweepAngle, double endX, double endY) {
            this.cx = cx;
            this.cy = cy;
            this.rx = rx;
            this.ry = ry;
            this.rotation = rotation;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
            this.endX = endX;
            this.endY = endY;
        }

        public double getCx() {
            return cx;
        }

        public double getCy() {
            return cy;
        }

        public double getRx() {
            return rx;
        }

        public double getRy() {
            return ry;
        }

        public double getRotation() {
            return rotation;
        }

        public double getStartAngle() {
            return startAngle;
        }

        public double getSweepAngle() {
            return sweepAngle;
        }

        public double getEndX() {
            return endX;
        }

        public double getEndY() {
            return endY;
        }
    }

    /**
     * 将 SVG 端点圆弧转换为中心参数圆弧。
     *
     * @param arc 端点参数圆弧
     * @return 中心参数圆弧；当半径为零或起点与终点重合时返回 null
     */
    public static CenterArc arcToCenter(EllipseArc arc) {
        // A null argument throws, while null as a return value is reserved for degenerate
        // geometry.
        if (arc == null) {
            throw new IllegalArgumentException("\u692d\u5706\u5f27\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }

        // The signs of the radii are dropped, so a negative rx behaves like the positive one.
        double rx = Math.abs(arc.rx);
        double ry = Math.abs(arc.ry);
        double x1 = arc.startX;
        double y1 = arc.startY;
        double x2 = arc.endX;
        double y2 = arc.endY;
        if (rx < EPSILON || ry < EPSILON) {
            return null;
        }
        // Coincident endpoints define no unique ellipse, so no arc is produced.
        if (Math.abs(x2 - x1) < EPSILON && Math.abs(y2 - y1) < EPSILON) {
            return null;
        }

        double cos = Math.cos(arc.rotation);
        double sin = Math.sin(arc.rotation);
        // Moves the origin to the chord midpoint and rotates by minus the rotation so the ellipse
        // axes line up with x and y. For example, rotation 0 with start (0,0) and end (2,0) gives
        // x1p = -1 and y1p = 0.
        double dx2 = (x1 - x2) / 2.0d;
        double dy2 = (y1 - y2) / 2.0d;
        double x1p = cos * dx2 + sin * dy2;
        double y1p = -sin * dx2 + cos * dy2;

        // A lambda above 1 means the radii are too small to span the chord, so both are scaled by
        // sqrt(lambda) until the ellipse just touches both points. For example, rx = ry = 0.5 with
        // x1p = -1 gives lambda 4, scale 2, and rx = ry = 1.
        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        if (lambda > 1.0d) {
            double scale = Math.sqrt(lambda);
            rx *= scale;
            ry *= scale;
        }

        double rxq = rx * rx;
        double ryq = ry * ry;
        // The squared coefficient is num/den. Rounding after scaling can make num slightly
        // negative, so it is clamped at 0, and a near-zero den puts the center at the chord
        // midpoint. In the example, num = 1 - 0 - 1 = 0, so coef = 0.
        double num = rxq * ryq - rxq * y1p * y1p - ryq * x1p * x1p;
        double den = rxq * y1p * y1p + ryq * x1p * x1p;
        double coef = den < DEGENERATE_DENOMINATOR ? 0.0d : Math.sqrt(Math.max(0.0d, num / den));
        // Of the two candidate centers on either side of the chord, equal flags select the
        // opposite one by negating the coefficient.
        if (arc.largeArc == arc.sweep) {
            coef = -coef;
        }

        double cxp = coef * rx * y1p / ry;
        double cyp = -coef * ry * x1p / rx;
        // Rotates the center back and shifts it by the chord midpoint; the example gives center
        // (1, 0).
        double cx = cos * cxp - sin * cyp + (x1 + x2) / 2.0d;
        double cy = sin * cxp + cos * cyp + (y1 + y2) / 2.0d;

        // u and v point from the center to the start and end points with the radii divided out.
        // The start angle is u's angle, and delta is the signed angle from u to v, taken from
        // their cross and dot products. In the example, u = (-1,0) and v = (1,0), so start = π and
        // delta = π.
        double ux = (x1p - cxp) / rx;
        double uy = (y1p - cyp) / ry;
        double vx = (-x1p - cxp) / rx;
        double vy = (-y1p - cyp) / ry;
        double start = Math.atan2(uy, ux);
        double delta = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
        // atan2 gives delta in (-π, π], so it is shifted by a full turn to make its sign match the
        // sweep flag. The example's π becomes -π when sweep is false.
        if (!arc.sweep && delta > 0.0d) {
            delta -= Math.PI * 2.0d;
        } else if (arc.sweep && delta < 0.0d) {
            delta += Math.PI * 2.0d;
        }

        // The result carries the possibly enlarged radii and the original endpoint.
        return new CenterArc(cx, cy, rx, ry, arc.rotation, start, delta, x2, y2);
    }

    /**
     * 将中心参数圆弧拆分为不大于 90 度的段。
     *
     * @param arc 中心参数圆弧
     * @return 拆分后的段，每段扫掠角绝对值均不大于 90 度
     */
    public static List<CenterArc> splitIntoUnitArcs(CenterArc arc) {
        if (arc == null) {
            throw new IllegalArgumentException("\u5706\u5f27\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        }
        List<CenterArc> result = new ArrayList<>();
        double sweep = arc.sweepAngle;
        // A near-zero sweep yields an empty list rather than a zero-length piece.
        if (Math.abs(sweep) < EPSILON) {
            return result;
        }
        // Subtracting the tiny tolerance keeps an exact multiple of 90 degrees from rounding up to
        // an extra piece. A sweep of π gives ceil(2 - 1e-12) = 2 pieces, while π + 0.1 gives 3.
        int count = (int) Math.ceil(Math.abs(sweep) / MAX_UNIT_ARC_ANGLE - DEGENERATE_DENOMINATOR);
        // Guarantees at least one piece whatever the rounding.
        count = Math.max(1, count);
        // Every piece gets the same signed step, so a negative sweep produces negative steps.
        double step = sweep / count;
        for (int i = 0; i < count; i++) {
            // Angles are computed by multiplication from the arc's start, not by accumulation, so
            // error does not build up across pieces.
            double startAngle = arc.startAngle + step * i;
            boolean last = i == count - 1;
            double endX;
            double endY;
            // The last piece reuses the stored endpoint, so the chain ends exactly where the
            // source arc did instead of at a recomputed point off by rounding.
            if (last) {
                endX = arc.endX;
                endY = arc.endY;
            } else {
                double endAngle = arc.startAngle + step * (i + 1);
                // Intermediate endpoints are evaluated on the same rotated ellipse, with one call
                // for x and one for y.
                endX = pointOnEllipse(arc.cx, arc.cy, arc.rx, arc.ry, arc.rotation, endAngle, 0);
                endY = pointOnEllipse(arc.cx, arc.cy, arc.rx, arc.ry, arc.rotation, endAngle, 1);
            }
            result.add(new CenterArc(arc.cx, arc.cy, arc.rx, arc.ry, arc.rotation,
                    startAngle, step, endX, endY));
        }
        return result;
    }

    /**
     * 计算旋转椭圆上指定角度的坐标。
     *
     * @param cx       椭圆中心 x
     * @param cy       椭圆中心 y
     * @param rx       x 轴半径
     * @param ry       y 轴半径
     * @param rotation 旋转角，弧度
     * @param angle    数学角度，弧度
     * @param axis     0 表示 x，1 表示 y
     * @return 对应轴上的坐标
     */
    public static double pointOnEllipse(double cx, double cy, double rx, double ry,
                                       double rotation, double angle, int axis) {
        // Takes the axis-aligned point (rx·cos angle, ry·sin angle), rotates it by rotation and
        // offsets it by the center. Axis 0 returns x and any other value returns y. For example,
        // center (1,0), rx = ry = 1, rotation 0 and angle π/2 give (1, 1).
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double ex = rx * Math.cos(angle);
        double ey = ry * Math.sin(angle);
        return axis == 0 ? cx + cos * ex - sin * ey : cy + sin * ex + cos * ey;
    }
}
