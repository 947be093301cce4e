/*
 * Parses ReflectMethod by trimming the value and comparing it with each name regardless of case,
 * so " rowandcolumn " yields RowAndColumn.
 */
package org.zallero.core.pageDescription.color.pattern;

/**
 * 底纹单元的翻转方式
 */
public enum ReflectMethod {
    Normal,
    Row,
    Column,
    RowAndColumn;

    /**
     * @param value 属性值
     * @return 翻转方式；缺少或无法识别时为 Normal
     */
    public static ReflectMethod getInstance(String value) {
        for (ReflectMethod m : values()) {
            if (value != null && m.name().equalsIgnoreCase(value.trim())) {
                return m;
            }
        }
        return Normal;
    }
}
