package org.zallero.converter.style;

/**
 * 基本图形单元类型
 * <p>
 * 用于决定填充/描边开关与颜色的缺省取值。
 */
public enum GraphicUnitType {
    /**
     * 文本
     */
    TEXT,
    /**
     * 路径
     */
    PATH,
    /**
     * 图像
     */
    IMAGE,
    /**
     * 复合对象
     */
    COMPOSITE
}
