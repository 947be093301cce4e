/*
 * Converts between the Charset attribute and enum names by swapping hyphens and underscores. "
 * Shift-JIS " is trimmed to "Shift_JIS" and matches shift_jis regardless of case. toString turns
 * shift_jis back into "shift-jis".
 */
package org.zallero.core.text.font;

/**
 * 字形适用的字符分类
 */
public enum Charset {
    symbol,
    prc,
    big5,
    shift_jis,
    wansung,
    johab,
    unicode;

    /**
     * @param value 属性值（如 "unicode"、"shift-jis"）
     * @return 字符分类；缺少或无法识别时为 unicode
     */
    public static Charset getInstance(String value) {
        for (Charset c : values()) {
            if (value != null && c.name().equalsIgnoreCase(value.trim().replace('-', '_'))) {
                return c;
            }
        }
        return unicode;
    }

    /**
     * @return 属性值形式（"shift-jis" 等）
     */
    @Override
    public String toString() {
        return name().replace('_', '-');
    }
}
