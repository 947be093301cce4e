/*
 * Lists the image encodings the converter distinguishes, each flagged as lossy or lossless, and
 * maps OFD image format strings onto them, with RAW as the default for anything unrecognized.
 */
package org.zallero.converter.pdf.font;

import java.util.Locale;

/**
 * 图片编码格式
 *
 */
public enum ImageEncoding {

    /**
     * JPEG（JFIF）
     */
    JPEG(true),

    /**
     * PNG 无损格式
     */
    PNG(false),

    /**
     * 原始位图
     */
    RAW(false),

    /**
     * JPEG 2000
     */
    JPEG2000(true),

    /**
     * JBIG2 单色位图
     */
    JBIG2(false),

    /**
     * CCITT 传真图
     */
    CCITT(false);


    /**
     * 该编码是否为有损压缩
     */
    private final boolean lossy;

    ImageEncoding(boolean lossy) {
        this.lossy = lossy;
    }

    /**
     * 该编码是否为有损压缩
     *
     * @return true - 有损编码 / false - 无损编码
     */
    public boolean isLossy() {
        return lossy;
    }

    /**
     * 由 OFD 图像格式标识映射到图片编码标识
     *
     * @param format OFD 图像格式标识（JPG / JPEG / PNG / JP2 ...）
     * @return 图片编码标识，无法识别时返回 RAW
     */
    public static ImageEncoding ofFormat(String format) {
        // Null or blank input also yields RAW, so the method never returns null.
        if (format == null || format.trim().isEmpty()) {
            return RAW;
        }
        // The input is trimmed and upper-cased with the root locale, so ' jp2 ' maps to JPEG2000
        // whatever the system locale is. Unknown strings such as BMP fall through to RAW.
        String f = format.trim().toUpperCase(Locale.ROOT);
        if ("JPG".equals(f) || "JPEG".equals(f)) {
            return JPEG;
        }
        if ("PNG".equals(f)) {
            return PNG;
        }
        if ("JPX".equals(f) || "JP2".equals(f) || "JPEG2000".equals(f)) {
            return JPEG2000;
        }
        if ("JBIG2".equals(f)) {
            return JBIG2;
        }
        if ("CCITT".equals(f) || "CCITTFAX".equals(f)) {
            return CCITT;
        }
        return RAW;
    }
}
