/*
 * Shading map type parsed from attribute text.
 */
package org.zallero.core.pageDescription.color.color;

/**
 * 渐变映射方式
 */
public enum MapType {
    Direct,
    Repeat,
    Reflect;

    /**
     * @param value 属性值
     * @return 映射方式；缺少或无法识别时为 Direct
     */
    public static MapType getInstance(String value) {
        for (MapType t : values()) {
            // Matching ignores case and surrounding spaces, so " reflect " gives Reflect.
            if (value != null && t.name().equalsIgnoreCase(value.trim())) {
                return t;
            }
        }
        return Direct;
    }
}
