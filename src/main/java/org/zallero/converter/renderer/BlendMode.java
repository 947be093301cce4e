package org.zallero.converter.renderer;

/**
 * 混合模式
 */
public enum BlendMode {
    /**
     * 正常
     */
    NORMAL,
    /**
     * 正片叠底
     */
    MULTIPLY,
    /**
     * 滤色
     */
    SCREEN,
    /**
     * 叠加
     */
    OVERLAY,
    /**
     * 变暗
     */
    DARKEN,
    /**
     * 变亮
     */
    LIGHTEN,
    /**
     * 颜色减淡
     */
    COLOR_DODGE,
    /**
     * 颜色加深
     */
    COLOR_BURN,
    /**
     * 强光
     */
    HARD_LIGHT,
    /**
     * 柔光
     */
    SOFT_LIGHT,
    /**
     * 差值
     */
    DIFFERENCE,
    /**
     * 排除
     */
    EXCLUSION
}
