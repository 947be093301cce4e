/*
 * Pairs one path operator with its numeric operands, as produced by AbbreviatedData.parse, and
 * prints back to the space-separated text form.
 */
package org.zallero.core.graph.pathObj;

import org.zallero.core.basicType.STBase;

import java.util.Arrays;

/**
 * 紧缩图形数据中的一个操作符及其操作数，如 "L 10 20"
 */
public class OptVal {

    /**
     * 操作符（S、M、L、Q、B、A、C 等）
     */
    public String opt;

    private final double[] values;

    public OptVal(String opt, double[] values) {
        this.opt = opt;
        this.values = values;
    }

    /**
     * @return 操作数（按原文）
     */
    public double[] getValues() {
        return values;
    }

    /**
     * 补齐操作数
     *
     * @param values 操作数，可为 null
     * @param count  个数
     * @return 恰好 count 个数的新数组，缺少的项为 0
     */
    public static double[] filling(double[] values, int count) {
        // A larger count pads with zeros and a smaller one truncates: [1,2] with count 4 gives
        // [1,2,0,0], and null with 2 gives [0,0].
        return values == null ? new double[count] : Arrays.copyOf(values, count);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(opt);
        for (double v : values) {
            sb.append(' ').append(STBase.fmt(v));
        }
        return sb.toString();
    }
}
