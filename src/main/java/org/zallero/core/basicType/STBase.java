/*
 * Turns attribute text into numbers and booleans, and numbers back into text, for the basic types;
 * the class cannot be instantiated.
 */
package org.zallero.core.basicType;

import java.math.BigDecimal;

/**
 * 基本类型的文本解析与格式化工具
 */
public final class STBase {

    private STBase() {
    }

    /**
     * 数值格式化：整数不带小数点，不用科学计数法；null 为 "null"
     *
     * @param d 数值
     * @return 文本
     */
    public static String fmt(Double d) {
        // Going through BigDecimal.valueOf, 2.0 gives "2", 0.5 gives "0.5" and 1e20 gives all its
        // digits; NaN and infinities use String.valueOf.
        return d != null && Double.isFinite(d) ? BigDecimal.valueOf(d).stripTrailingZeros().toPlainString() : String.valueOf(d);
    }

    /**
     * @param s 文本
     * @return 数值；null、空白或无法解析时为 null
     */
    public static Double toDouble(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @param s 文本
     * @return 整数；null、空白或无法解析时为 null
     */
    public static Integer toInteger(String s) {
        Double d = toDouble(s);
        // intValue truncates toward zero, so "2.9" gives 2 and "-2.9" gives -2.
        return d == null ? null : d.intValue();
    }

    /**
     * @param s 文本（true/false/1/0）
     * @return 布尔值；null 或空白时为 null
     */
    public static Boolean toBoolean(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        s = s.trim();
        // Any other non-blank text, such as "yes", is false.
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }
}
