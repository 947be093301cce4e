/*
 * Immutable dash setting for strokes. The constructor cleans its input so that every instance is
 * either solid, with an empty array and phase 0, or has at least one positive length.
 */
package org.zallero.converter.pdf.model;

import java.util.Arrays;

/**
 * 虚线模式（PDF 操作符 <code>d</code>）。
 *
 * <p>
 * 长度单位为 pt。 {@link #SOLID} 给出空数组 + 0 偏移，对应实线（PDF
 * <code>[] 0 d</code>）。
 */
public final class DashPattern {

    /** 实线模式：dashArray 为空，dashPhase 为 0。 */
    public static final DashPattern SOLID = new DashPattern(new double[0], 0.0D);

    /** 虚线段长度数组（pt），交替："划线段，空段，划线段，空段..." */
    private final double[] dashArray;

    /** 起始偏移（pt） */
    private final double dashPhase;

    /**
     * 构造虚线模式；非法长度（NaN、无穷、负数）按 0 处理，全零时视为实线。
     *
     * @param dashArray 虚线段长度数组（pt）；<code>null</code> 视为实线
     * @param dashPhase 起始偏移（pt）
     */
    public DashPattern(double[] dashArray, double dashPhase) {
        // Starts from the solid values, which are kept unless a positive length is found.
        double[] arr = new double[0];
        double phase = 0.0D;
        if (dashArray != null && dashArray.length > 0) {
            double[] filtered = new double[dashArray.length];
            boolean allZero = true;
            for (int i = 0; i < dashArray.length; i++) {
                double v = dashArray[i];
                // Bad lengths become 0 but keep their slot, so [3, -1] becomes [3, 0] and still
                // alternates dash and gap; [0, -2] is all zero and becomes solid.
                if (Double.isNaN(v) || Double.isInfinite(v) || v < 0D) {
                    v = 0.0D;
                }
                filtered[i] = v;
                if (v > 0D) {
                    allZero = false;
                }
            }
            if (!allZero) {
                arr = filtered;
                // The phase is kept only for a non-solid pattern. A non-finite phase becomes 0,
                // while a negative one is kept as given.
                phase = (Double.isNaN(dashPhase) || Double.isInfinite(dashPhase)) ? 0.0D : dashPhase;
            }
        }
        this.dashArray = arr;
        this.dashPhase = phase;
    }

    /**
     * @return 复制的虚线段长度数组（pt）
     */
    public double[] getDashArray() {
        // Returns a copy, so callers cannot change the stored lengths.
        return dashArray.clone();
    }

    /**
     * @return 起始偏移（pt）
     */
    public double getDashPhase() {
        return dashPhase;
    }

    /**
     * @return 是否为实线模式（即 dashArray 为空 / 全零）
     */
    public boolean isSolid() {
        return dashArray.length == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DashPattern))
            return false;
        DashPattern that = (DashPattern) o;
        // Double.compare counts NaN as equal to itself and tells 0.0 from -0.0, in line with
        // Double.hashCode used in hashCode.
        return Double.compare(this.dashPhase, that.dashPhase) == 0
                && Arrays.equals(this.dashArray, that.dashArray);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(dashArray) * 31 + Double.hashCode(dashPhase);
    }

    @Override
    public String toString() {
        return "Dash" + Arrays.toString(dashArray) + " phase=" + dashPhase;
    }
}
