/*
 * Holds a point as two nullable Double coordinates, parsed from "x y" text and printed back in the
 * same form.
 */
package org.zallero.core.basicType;

/**
 * 点坐标 "x y"（毫米）
 */
public class ST_Pos {

    private final Double x;
    private final Double y;

    public ST_Pos(Double x, Double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * 解析 "x y"，缺少或无法解析的分量为 null
     *
     * @param text 文本
     * @return 点；null 或空白时为 null
     */
    public static ST_Pos getInstance(String text) {
        ST_Array arr = ST_Array.getInstance(text);
        if (arr == null) {
            return null;
        }
        Double[] v = arr.toDouble();
        // Text with one number, such as "5", gives x 5 and a null y; extra numbers are ignored.
        return new ST_Pos(v[0], v.length > 1 ? v[1] : null);
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    @Override
    public String toString() {
        return STBase.fmt(x) + " " + STBase.fmt(y);
    }
}
