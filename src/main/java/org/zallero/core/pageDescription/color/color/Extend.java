/*
 * Shading extend mode; each constant name carries the attribute digit after an underscore.
 */
package org.zallero.core.pageDescription.color.color;

/**
 * 渐变延伸方式：0 不延伸，1 起点外延伸，2 终点外延伸，3 两端延伸
 */
public enum Extend {
    _0,
    _1,
    _2,
    _3;

    /**
     * @param value 属性值 "0".."3"
     * @return 延伸方式；缺少或无法识别时为 _0
     */
    public static Extend getInstance(String value) {
        for (Extend e : values()) {
            // Compares the name without its leading underscore to the trimmed value, so " 2 "
            // gives _2.
            if (value != null && e.name().substring(1).equals(value.trim())) {
                return e;
            }
        }
        return _0;
    }
}
