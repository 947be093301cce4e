package org.zallero.converter.utils;

/**
 * 通用工具。
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * DPI（每英寸点数）换算为每毫米像素数，例如 300 → 11.811。
     */
    public static double dpiToPpm(int dpi) {
        // Divides as a double, so 72 dpi gives about 2.835 pixels per millimetre, not a truncated
        // 2.
        return dpi / 25.4;
    }
}
