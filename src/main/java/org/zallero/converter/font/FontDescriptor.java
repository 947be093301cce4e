/*
 * Computes the values that a PDF font descriptor and a CIDFont dictionary need from a parsed
 * TrueTypeFont and its embedded bytes. of() scales the head bounding box to 1/1000 em and builds
 * the flag bits. It also derives a name from the PostScript or family name, prefixed by a tag
 * hashed from the font bytes. After that the getters only read these immutable values.
 */
package org.zallero.converter.font;

import java.util.zip.CRC32;

/**
 * PDF 字体描述符（/FontDescriptor）与 CIDFont 字典所需的数值。
 */
public final class FontDescriptor {

    /** 字形外形格式。 */
    public enum GlyphFormat {
        /** glyf 表（TrueType 外形） */
        TRUE_TYPE,
        /** CFF 表（PostScript 外形） */
        CFF
    }

    /** PDF 字体标志位 */
    private static final int FIXED_PITCH = 1;
    private static final int SERIF = 1 << 1;
    private static final int SYMBOLIC = 1 << 2;
    private static final int NONSYMBOLIC = 1 << 5;
    private static final int ITALIC = 1 << 6;

    private final String familyName;
    private final String renamedPostScriptName;
    private final int flags;
    private final float[] fontBBox;
    private final float italicAngle;
    private final GlyphFormat glyphFormat;

    private FontDescriptor(String familyName, String renamedPostScriptName, int flags,
                           float[] fontBBox, float italicAngle, GlyphFormat glyphFormat) {
        this.familyName = familyName;
        this.renamedPostScriptName = renamedPostScriptName;
        this.flags = flags;
        this.fontBBox = fontBBox;
        this.italicAngle = italicAngle;
        this.glyphFormat = glyphFormat;
    }

    /**
     * 由已解析的字体与其嵌入字节计算描述符。
     *
     * <p>PostScript 名去掉 PDF 名字中不安全的字符，并加上由字体字节算出的 6 个大写字母前缀
     * （如 {@code ABCDEF+DejaVuSans}），使不同字体文件的同名字体在 PDF 中互不混淆。</p>
     */
    public static FontDescriptor of(TrueTypeFont font, EmbeddedFontData embedded) {
        // Example: with unitsPerEm 2048, a head xMin of -1024 becomes -500.
        float scale = 1000f / font.unitsPerEm;
        float[] bbox = new float[4];
        for (int i = 0; i < 4; i++) {
            bbox[i] = font.bbox[i] * scale;
        }
        // Fonts without a Unicode cmap are flagged symbolic and all others nonsymbolic, so exactly
        // one of the two bits is always set.
        int flags = font.unicodeCmap == null ? SYMBOLIC : NONSYMBOLIC;
        if (font.fixedPitch) {
            flags |= FIXED_PITCH;
        }
        if (font.serif) {
            flags |= SERIF;
        }
        if (font.italic) {
            flags |= ITALIC;
        }
        String base = safeName(font.postScriptName);
        // Falls back from the PostScript name to the cleaned family name and finally to "Font", so
        // the part after the prefix is never empty.
        if (base.isEmpty()) {
            base = safeName(font.fontFamily);
        }
        if (base.isEmpty()) {
            base = "Font";
        }
        // The family name keeps its original characters; only the PostScript name is cleaned.
        String family = font.fontFamily != null ? font.fontFamily : base;
        return new FontDescriptor(family, tag(embedded.getData()) + "+" + base, flags, bbox,
                font.italicAngle, font.cff ? GlyphFormat.CFF : GlyphFormat.TRUE_TYPE);
    }

    /** 只保留可直接写入 PDF 名字的 ASCII 字符（去掉空白、分隔符与 #）。 */
    private static String safeName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Keeps printable ASCII from 0x21 to 0x7E except the PDF delimiters, so "Noto Sans"
            // becomes "NotoSans".
            if (c > 0x20 && c < 0x7F && "()<>[]{}/%#".indexOf(c) < 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** 由字体字节的 CRC32 生成 6 个大写字母。 */
    private static String tag(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        long v = crc.getValue();
        char[] tag = new char[6];
        for (int i = 0; i < 6; i++) {
            // Reads the checksum as base-26 digits, lowest first: a value of 27 gives "BBAAAA".
            tag[i] = (char) ('A' + v % 26);
            v /= 26;
        }
        return new String(tag);
    }

    /** 字族名。 */
    public String getFamilyName() {
        return familyName;
    }

    /** 改名后的 PostScript 名，用作 /BaseFont、/FontName 与 CMap 名。 */
    public String getRenamedPostScriptName() {
        return renamedPostScriptName;
    }

    /** PDF 字体标志位。 */
    public int getFlags() {
        return flags;
    }

    /** head 表外接框 xMin, yMin, xMax, yMax（1/1000 em）。 */
    public float[] getFontBBox() {
        // Returns a copy so callers cannot change the stored box.
        return fontBBox.clone();
    }

    /** post 表斜体角度。 */
    public float getItalicAngle() {
        return italicAngle;
    }

    /** 嵌入流的键：TrueType 外形为 FontFile2，CFF 外形为 FontFile3。 */
    public String getFontFileKey() {
        return glyphFormat == GlyphFormat.TRUE_TYPE ? "FontFile2" : "FontFile3";
    }

    public GlyphFormat getGlyphFormat() {
        return glyphFormat;
    }
}
