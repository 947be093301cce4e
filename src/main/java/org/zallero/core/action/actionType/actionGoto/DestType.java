/*
 * Display modes of an ofd:Dest, parsed from its Type attribute by exact name.
 */
package org.zallero.core.action.actionType.actionGoto;

/**
 * 目标区域 ofd:Dest 的显示类型 Type
 */
public enum DestType {
    /**
     * 指定左上角与缩放
     */
    XYZ,
    /**
     * 适合整页
     */
    Fit,
    /**
     * 适合宽度，指定上边
     */
    FitH,
    /**
     * 适合高度，指定左边
     */
    FitV,
    /**
     * 适合指定矩形
     */
    FitR;

    /**
     * 按标准取值解析
     *
     * @param value 属性值
     * @return 类型；null 或未知取值时为 null
     */
    public static DestType getInstance(String value) {
        for (DestType t : values()) {
            // Matching is case-sensitive after trim, so " FitH " parses to FitH but "fith" gives
            // null. A null value fails every check and gives null.
            if (value != null && t.name().equals(value.trim())) {
                return t;
            }
        }
        return null;
    }
}
