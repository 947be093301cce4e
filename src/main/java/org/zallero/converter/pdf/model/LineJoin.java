/*
 * Stroke corner styles; of() matches names case-insensitively after trimming, so " Round " gives
 * ROUND, and returns MITER for null or unknown names.
 */
package org.zallero.converter.pdf.model;

/**
 * 线段连接样式。
 */
public enum LineJoin {
    MITER,
    ROUND,
    BEVEL;

    public static LineJoin of(String name) {
        if (name == null) {
            return MITER;
        }
        for (LineJoin value : values()) {
            if (value.name().equalsIgnoreCase(name.trim())) {
                return value;
            }
        }
        return MITER;
    }
}
