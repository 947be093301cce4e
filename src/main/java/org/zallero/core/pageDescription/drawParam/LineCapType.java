/*
 * Maps the Cap attribute with Enum.valueOf after trimming, so matching is case-sensitive: "round"
 * throws IllegalArgumentException and null throws NullPointerException.
 */
package org.zallero.core.pageDescription.drawParam;

/**
 * 线端点样式 Cap
 */
public enum LineCapType {
    Butt,
    Round,
    Square;

    /**
     * @param value 属性值（"Butt"、"Round"、"Square"）
     * @return 样式
     * @throws IllegalArgumentException 无法识别
     */
    public static LineCapType getInstance(String value) {
        return valueOf(value.trim());
    }
}
