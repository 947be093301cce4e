package org.zallero.converter.style;

import java.awt.BasicStroke;

/**
 * 线端点样式
 * <p>
 * 按名称与 OFD 线端点类型对应，并可转换为 AWT 常量。
 */
public enum LineCapStyle {
    /**
     * 平直
     */
    BUTT(BasicStroke.CAP_BUTT),
    /**
     * 圆形
     */
    ROUND(BasicStroke.CAP_ROUND),
    /**
     * 方形
     */
    SQUARE(BasicStroke.CAP_SQUARE);

    private final int awtValue;

    /**
     * Constant names must equal LineCapType names upper-cased, because DrawParamResolver maps
     * between them by name.
     */
    LineCapStyle(int awtValue) {
        this.awtValue = awtValue;
    }

    /**
     * 转换为 AWT {@link BasicStroke} 线端点常量
     *
     * @return AWT 常量值
     */
    public int toAwtValue() {
        return awtValue;
    }
}
