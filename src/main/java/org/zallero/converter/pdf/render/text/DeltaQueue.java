/*
 * Immutable list of per-character offsets for one TextCode, copied into a primitive array when
 * built. deltaAt turns an output character index into the offset that moves onto that character.
 */
package org.zallero.converter.pdf.render.text;

import java.util.Collections;
import java.util.List;

/**
 * 一个 TextCode 的 DeltaX 或 DeltaY 增量序列（g 重复组已展开）（不可变）。
 */
public final class DeltaQueue {

    /** 空序列 */
    public static final DeltaQueue EMPTY = new DeltaQueue(Collections.emptyList());

    private final double[] values;

    /**
     * @param values 增量（mm），复制保存
     */
    public DeltaQueue(List<Double> values) {
        // Later changes to the caller's list do not reach this array, and each element is unboxed
        // here.
        this.values = new double[values.size()];
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = values.get(i);
        }
    }

    /** 增量个数。 */
    public int size() {
        return values.length;
    }

    /**
     * 从第 charIndex-1 个输出字移到第 charIndex 个输出字的增量，即第 charIndex-1 个值。
     * 首字不前进；下标越界（不足 1 或超出个数）时为 0。
     */
    public double deltaAt(int charIndex) {
        if (charIndex < 1 || charIndex > values.length) {
            return 0.0;
        }
        // With values [1.5, 2.0], deltaAt(1) is 1.5 and deltaAt(2) is 2.0, while indexes 0 and 3
        // give 0.
        return values[charIndex - 1];
    }
}
