/*
 * Holds a reference to an object ID as trimmed text, built from an ST_ID or parsed from an
 * attribute, and turns it back into an ST_ID on request.
 */
package org.zallero.core.basicType;

/**
 * 对象标识引用
 */
public class ST_RefID {

    private final String ref;

    public ST_RefID(ST_ID id) {
        this.ref = id.toString();
    }

    private ST_RefID(String ref) {
        this.ref = ref;
    }

    /**
     * @param text 被引用标识的文本
     * @return 引用；null 或空白时为 null
     */
    public static ST_RefID getInstance(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        return new ST_RefID(text.trim());
    }

    /**
     * @return 被引用的标识
     * @throws NumberFormatException 文本不是整数
     */
    public ST_ID getRefId() {
        // The text is parsed again on every call, and a new ST_ID is returned each time.
        return new ST_ID(Long.parseLong(ref));
    }

    /**
     * @return 被引用标识的数字文本，与目标 ST_ID.toString() 相同
     */
    @Override
    public String toString() {
        return ref;
    }
}
