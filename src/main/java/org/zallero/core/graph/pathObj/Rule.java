/*
 * Fill rule for paths, parsed leniently from attribute text.
 */
package org.zallero.core.graph.pathObj;

/**
 * 路径填充规则
 */
public enum Rule {
    NonZero,
    Even_Odd;

    /**
     * @param value 属性值（"NonZero"、"Even-Odd"）
     * @return 规则；缺少或无法识别时为 NonZero
     */
    public static Rule getInstance(String value) {
        // Surrounding spaces, hyphens, underscores and case are ignored, so "Even-Odd" and
        // "even_odd" both give Even_Odd.
        return value != null && "evenodd".equalsIgnoreCase(value.trim().replace("-", "").replace("_", ""))
                ? Even_Odd : NonZero;
    }
}
