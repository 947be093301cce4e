/*
 * Only a trimmed, case-insensitive "Page" gives Page; every other value, "Object" included, maps
 * to Object.
 */
package org.zallero.core.pageDescription.color.pattern;

/**
 * 底纹单元起始位置的参照
 */
public enum RelativeTo {
    Page,
    Object;

    /**
     * @param value 属性值
     * @return 参照；缺少或无法识别时为 Object
     */
    public static RelativeTo getInstance(String value) {
        return value != null && "Page".equalsIgnoreCase(value.trim()) ? Page : Object;
    }
}
