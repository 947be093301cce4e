/*
 * Parses the Join attribute by exact, case-sensitive name after trimming: "bevel" throws
 * IllegalArgumentException and null throws NullPointerException.
 */
package org.zallero.core.pageDescription.drawParam;

/**
 * 线条连接样式 Join
 */
public enum LineJoinType {
    Miter,
    Round,
    Bevel;

    /**
     * @param value 属性值（"Miter"、"Round"、"Bevel"）
     * @return 样式
     * @throws IllegalArgumentException 无法识别
     */
    public static LineJoinType getInstance(String value) {
        return valueOf(value.trim());
    }
}
