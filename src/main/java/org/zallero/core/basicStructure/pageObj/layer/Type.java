/*
 * Lists the three layer positions and matches attribute text to them case-insensitively after
 * trimming, returning null for absent or unknown text.
 */
package org.zallero.core.basicStructure.pageObj.layer;

/**
 * 图层类型 / 模板 ZOrder
 */
public enum Type {
    Body,
    Background,
    Foreground;

    /**
     * @param value 属性值
     * @return 类型；缺少或无法识别时为 null
     */
    public static Type getInstance(String value) {
        for (Type t : values()) {
            if (value != null && t.name().equalsIgnoreCase(value.trim())) {
                return t;
            }
        }
        return null;
    }
}
