package org.zallero.converter.pdf.model;

public enum FillRule {
    /** 非零绕数规则：PDF 操作符 <code>f</code> / <code>W n</code> / <code>B</code> */
    NON_ZERO,

    /** 奇偶规则：PDF 操作符 <code>f*</code> / <code>W* n</code> / <code>B*</code> */
    EVEN_ODD;

    public static FillRule of(String fillRule) {
        if (fillRule == null) {
            return NON_ZERO;
        }
        // Hyphens and underscores are removed, so "even-odd", "EVEN_ODD" and " EvenOdd " all give
        // EVEN_ODD. Null or any other text gives NON_ZERO.
        String normalized = fillRule.trim().replace("-", "").replace("_", "");
        if ("EvenOdd".equalsIgnoreCase(normalized)) {
            return EVEN_ODD;
        }
        return NON_ZERO;
    }
}
