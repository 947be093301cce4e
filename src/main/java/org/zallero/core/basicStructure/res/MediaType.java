/*
 * Names the three multimedia kinds and maps attribute text to them by exact, case-sensitive name
 * after trimming, so " Video " matches but "video" gives null.
 */
package org.zallero.core.basicStructure.res;

/**
 * 多媒体类型 ofd:MultiMedia/@Type
 */
public enum MediaType {
    /**
     * 图像
     */
    Image,
    /**
     * 音频
     */
    Audio,
    /**
     * 视频
     */
    Video;

    /**
     * 按标准取值解析
     *
     * @param value 属性值
     * @return 类型；null 或未知取值时为 null
     */
    public static MediaType getInstance(String value) {
        for (MediaType t : values()) {
            if (value != null && t.name().equals(value.trim())) {
                return t;
            }
        }
        return null;
    }
}
