package org.zallero.converter.style;

import java.awt.BasicStroke;

/**
 * 线条连接样式
 */
public enum LineJoinStyle {
    /**
     * 尖角
     */
    MITER(BasicStroke.JOIN_MITER),
    /**
     * 圆角
     */
    ROUND(BasicStroke.JOIN_ROUND),
    /**
     * 平角
     */
    BEVEL(BasicStroke.JOIN_BEVEL);

    private final int awtValue;

    /**
     * Constant names must equal LineJoinType names upper-cased, because DrawParamResolver maps
     * between them by name.
     */
    LineJoinStyle(int awtValue) {
        this.awtValue = awtValue;
    }

    /**
     * 转换为 AWT {@link BasicStroke} 线条连接常量
     *
     * @return AWT 常量值
     */
    public int toAwtValue() {
        return awtValue;
    }
}
