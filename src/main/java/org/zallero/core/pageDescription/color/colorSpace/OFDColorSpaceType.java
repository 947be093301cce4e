/*
 * Colour space type parsed from attribute text.
 */
package org.zallero.core.pageDescription.color.colorSpace;

/**
 * 颜色空间类型
 */
public enum OFDColorSpaceType {
    GRAY,
    RGB,
    CMYK;

    /**
     * @param value 属性值
     * @return 类型
     * @throws IllegalArgumentException 无法识别
     */
    public static OFDColorSpaceType getInstance(String value) {
        // Trims and upper-cases before valueOf, so " rgb " gives RGB; other text throws
        // IllegalArgumentException.
        return valueOf(value.trim().toUpperCase());
    }
}
