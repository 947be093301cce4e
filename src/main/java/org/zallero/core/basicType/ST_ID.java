/*
 * Holds an object ID as a Long, parsed from decimal text or given directly, and makes references
 * to itself.
 */
package org.zallero.core.basicType;

/**
 * 对象标识，正整数
 */
public class ST_ID {

    private final Long id;

    public ST_ID(long id) {
        this.id = id;
    }

    /**
     * @param text 十进制文本
     * @return 标识；null 或空白时为 null
     * @throws NumberFormatException 文本不是整数
     */
    public static ST_ID getInstance(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // Leading zeros are accepted, so " 007 " gives 7, while "1.0" throws.
        return new ST_ID(Long.parseLong(text.trim()));
    }

    public Long getId() {
        return id;
    }

    /**
     * @return 指向本标识的引用
     */
    public ST_RefID ref() {
        return new ST_RefID(this);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
