/*
 * Maps the angle attributes by comparing the trimmed value with each constant's toString, which is
 * the bare angle. " 90 " gives _90, while "90.0", "-90" or null fall back to _0.
 */
package org.zallero.core.text.text;

/**
 * 字符方向 / 阅读方向，单位度
 */
public enum Direction {
    _0(0),
    _90(90),
    _180(180),
    _270(270);

    private final int angle;

    Direction(int angle) {
        this.angle = angle;
    }

    /**
     * @param value 属性值 "0"、"90"、"180"、"270"
     * @return 方向；缺少或无法识别时为 _0
     */
    public static Direction getInstance(String value) {
        for (Direction d : values()) {
            if (value != null && d.toString().equals(value.trim())) {
                return d;
            }
        }
        return _0;
    }

    /**
     * @return 角度数字，如 "90"
     */
    @Override
    public String toString() {
        return String.valueOf(angle);
    }
}
