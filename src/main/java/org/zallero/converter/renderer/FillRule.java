package org.zallero.converter.renderer;

/**
 * 填充规则
 */
public enum FillRule {
    /**
     * 非零环绕规则
     */
    NON_ZERO,
    /**
     * 奇偶规则
     */
    EVEN_ODD
}
