/*
 * Bits per colour component, each constant keeping its integer width.
 */
package org.zallero.core.pageDescription.color.colorSpace;

/**
 * 每个颜色通道的位数
 */
public enum BitsPerComponent {
    _1(1),
    _2(2),
    _4(4),
    _8(8),
    _16(16);

    private final int value;

    BitsPerComponent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @param value 属性值 "1"、"2"、"4"、"8"、"16"
     * @return 位数
     * @throws IllegalArgumentException 无法识别
     */
    public static BitsPerComponent getInstance(String value) {
        // Prefixes an underscore to the trimmed text to find the constant, so "8" gives _8. A null
        // value throws NullPointerException, and any other unknown text throws
        // IllegalArgumentException.
        return valueOf("_" + value.trim());
    }
}
