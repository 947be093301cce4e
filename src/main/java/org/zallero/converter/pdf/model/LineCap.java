/*
 * Stroke line-end styles; of() matches names case-insensitively after trimming and falls back to
 * BUTT for null or unknown input.
 */
package org.zallero.converter.pdf.model;

/**
 * 线端样式。
 */
public enum LineCap {
    BUTT,
    ROUND,
    SQUARE;

    public static LineCap of(String name) {
        if (name == null) {
            return BUTT;
        }
        for (LineCap value : values()) {
            if (value.name().equalsIgnoreCase(name.trim())) {
                return value;
            }
        }
        return BUTT;
    }
}
