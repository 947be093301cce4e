/*
 * Holds a box as four nullable Double parts, parsed from "x y w h" text or given as numbers, and
 * prints them back in the same order.
 */
package org.zallero.core.basicType;

/**
 * 矩形区域 "x y w h"（毫米，左上角为原点，y 向下）
 */
public class ST_Box {

    private final Double topLeftX;
    private final Double topLeftY;
    private final Double width;
    private final Double height;

    public ST_Box(double topLeftX, double topLeftY, double width, double height) {
        // Casting to Double picks the private constructor instead of calling this one again.
        this((Double) topLeftX, (Double) topLeftY, (Double) width, (Double) height);
    }

    private ST_Box(Double topLeftX, Double topLeftY, Double width, Double height) {
        this.topLeftX = topLeftX;
        this.topLeftY = topLeftY;
        this.width = width;
        this.height = height;
    }

    /**
     * 解析 "x y w h"，缺少或无法解析的分量为 null
     *
     * @param text 文本
     * @return 矩形；null 或空白时为 null
     */
    public static ST_Box getInstance(String text) {
        ST_Array arr = ST_Array.getInstance(text);
        if (arr == null) {
            return null;
        }
        Double[] v = arr.toDouble();
        // Missing trailing parts become null: "10 20" gives x 10, y 20 and a null width and
        // height, and a non-numeric part such as "a" also gives null.
        return new ST_Box(v[0], v.length > 1 ? v[1] : null, v.length > 2 ? v[2] : null, v.length > 3 ? v[3] : null);
    }

    public Double getTopLeftX() {
        return topLeftX;
    }

    public Double getTopLeftY() {
        return topLeftY;
    }

    public Double getWidth() {
        return width;
    }

    public Double getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // A null part prints as "null".
        return STBase.fmt(topLeftX) + " " + STBase.fmt(topLeftY) + " " + STBase.fmt(width) + " " + STBase.fmt(height);
    }
}
