/*
 * Annotation kinds for ofd:Annot/@Type. getInstance matches the trimmed value against constant
 * names case-sensitively, so "stamp" gives null, which Annot.getType returns unchanged.
 */
package org.zallero.core.annotation.pageannot;

/**
 * 注释类型 ofd:Annot/@Type
 */
public enum AnnotType {
    /**
     * 链接
     */
    Link,
    /**
     * 路径
     */
    Path,
    /**
     * 高亮
     */
    Highlight,
    /**
     * 签章
     */
    Stamp,
    /**
     * 水印
     */
    Watermark;

    /**
     * 按标准取值解析
     *
     * @param value 属性值
     * @return 类型；null 或未知取值时为 null
     */
    public static AnnotType getInstance(String value) {
        for (AnnotType t : values()) {
            if (value != null && t.name().equals(value.trim())) {
                return t;
            }
        }
        return null;
    }
}
