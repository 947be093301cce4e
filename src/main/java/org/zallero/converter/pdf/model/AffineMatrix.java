/*
 * Immutable 2D affine transform stored as PDF's six numbers. multiply composes transforms in the
 * order they are applied, inverse undoes one when its determinant allows it, and transform maps
 * points. Every operation returns new objects, so instances, including IDENTITY, can be shared.
 */
package org.zallero.converter.pdf.model;

import java.util.Arrays;

/**
 * PDF 风格的二维仿射矩阵 {@code [a b c d e f]}（不可变）。
 *
 * <p>点按行向量变换：{@code x' = a·x + c·y + e}，{@code y' = b·x + d·y + f}。</p>
 */
public final class AffineMatrix {

    /** 单位矩阵 */
    public static final AffineMatrix IDENTITY = new AffineMatrix(1, 0, 0, 1, 0, 0);

    private final double a;
    private final double b;
    private final double c;
    private final double d;
    private final double e;
    private final double f;

    /**
     * 按 PDF {@code cm} 的顺序构造。
     */
    public AffineMatrix(double a, double b, double c, double d, double e, double f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    /** 平移矩阵 {@code [1 0 0 1 tx ty]}。 */
    public static AffineMatrix translate(double tx, double ty) {
        return new AffineMatrix(1, 0, 0, 1, tx, ty);
    }

    /** 缩放矩阵 {@code [sx 0 0 sy 0 0]}。 */
    public static AffineMatrix scale(double sx, double sy) {
        return new AffineMatrix(sx, 0, 0, sy, 0, 0);
    }

    public double getA() {
        return a;
    }

    public double getB() {
        return b;
    }

    public double getC() {
        return c;
    }

    public double getD() {
        return d;
    }

    public double getE() {
        return e;
    }

    public double getF() {
        return f;
    }

    /**
     * 矩阵乘积 {@code this × other}（行向量）：先应用 this，再应用 other。
     *
     * @return 新矩阵
     */
    public AffineMatrix multiply(AffineMatrix o) {
        // Example: translate(10, 0).multiply(scale(2, 2)) is [2 0 0 2 20 0], so the point (1, 0)
        // first moves to (11, 0) and then scales to (22, 0).
        return new AffineMatrix(
                a * o.a + b * o.c,
                a * o.b + b * o.d,
                c * o.a + d * o.c,
                c * o.b + d * o.d,
                e * o.a + f * o.c + o.e,
                e * o.b + f * o.d + o.f);
    }

    /** 行列式有限且非零时可逆。 */
    public boolean isInvertible() {
        double det = a * d - b * c;
        // The small threshold rejects near-singular matrices whose inverse would blow up; NaN or
        // infinite entries give a non-finite determinant and are rejected too.
        return Double.isFinite(det) && Math.abs(det) > 1e-12;
    }

    /**
     * 逆矩阵。
     *
     * @throws IllegalStateException 矩阵不可逆
     */
    public AffineMatrix inverse() {
        if (!isInvertible()) {
            throw new IllegalStateException("矩阵不可逆：" + this);
        }
        double det = a * d - b * c;
        // Example: scale(2, 4) inverts to [0.5 0 0 0.25 0 0], and translate(3, 5) inverts to [1 0
        // 0 1 -3 -5].
        return new AffineMatrix(
                d / det, -b / det,
                -c / det, a / det,
                (c * f - d * e) / det,
                (b * e - a * f) / det);
    }

    /**
     * 变换一个点（含平移）。
     *
     * @return {x', y'}
     */
    public double[] transform(double x, double y) {
        return new double[]{a * x + c * y + e, b * x + d * y + f};
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AffineMatrix)) {
            return false;
        }
        AffineMatrix m = (AffineMatrix) obj;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the bit-based hashing in Arrays.hashCode.
        return Double.compare(a, m.a) == 0 && Double.compare(b, m.b) == 0
                && Double.compare(c, m.c) == 0 && Double.compare(d, m.d) == 0
                && Double.compare(e, m.e) == 0 && Double.compare(f, m.f) == 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new double[]{a, b, c, d, e, f});
    }

    @Override
    public String toString() {
        return "[" + a + " " + b + " " + c + " " + d + " " + e + " " + f + "]";
    }
}
