/*
 * Stores a whitespace-separated value list as strings, parsed from text or formatted from objects,
 * and converts items to doubles on demand.
 */
package org.zallero.core.basicType;

import java.util.ArrayList;
import java.util.List;

/**
 * 数组，以空白分隔的多个值，如 "1 0 0 1 10 20"
 */
public class ST_Array {

    private final List<String> array = new ArrayList<>();

    /**
     * 由若干值构造，每个值存为其字符串形式（浮点数不带多余的 ".0"）
     *
     * @param items 值
     */
    public ST_Array(Object... items) {
        for (Object item : items) {
            // For example, new ST_Array(1.0, 0, 2.5) stores "1", "0" and "2.5", which toString
            // prints as "1 0 2.5".
            array.add(item instanceof Double || item instanceof Float
                    ? STBase.fmt(((Number) item).doubleValue()) : String.valueOf(item));
        }
    }

    /**
     * 解析以空白分隔的文本
     *
     * @param text 文本
     * @return 数组；null 或空白时为 null
     */
    public static ST_Array getInstance(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // Trimming before the split avoids an empty first item, so " 1  2 " gives the items "1"
        // and "2".
        return new ST_Array((Object[]) text.trim().split("\\s+"));
    }

    /**
     * @return 原始分项（不展开 "g n v" 重复组）
     */
    public List<String> getArray() {
        // The stored list itself is returned, so changes made through it change this array.
        return array;
    }

    /**
     * @return 分项数
     */
    public int size() {
        return array.size();
    }

    /**
     * @param index 从 0 开始的序号
     * @return 该项的数值
     */
    public Double get(int index) {
        return Double.valueOf(array.get(index));
    }

    /**
     * @return 全部分项的数值，无法解析的项为 null
     */
    public Double[] toDouble() {
        Double[] res = new Double[array.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = STBase.toDouble(array.get(i));
        }
        return res;
    }

    @Override
    public String toString() {
        return String.join(" ", array);
    }
}
