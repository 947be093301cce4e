/*
 * Parses one sfnt font through fontbox and copies into plain fields the values that
 * FontDescriptor, FontMetrics and GlyphIndexProvider read directly: names, glyph count, advances,
 * extents, style hints and the Unicode cmap subtable. parse() rejects short data and collections,
 * then picks the OpenType or TrueType parser by the leading tag. read() fills the fields while the
 * fontbox font is open. Any field a font lacks keeps its Java default, null or 0.
 */
package org.zallero.converter.font;

import java.io.IOException;

import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * 单个 sfnt 字体（TrueType 或 CFF 外形的 OpenType）的解析结果。
 *
 * <p>表的解析交给 fontbox；本类在 {@link #parse(byte[])} 时一次取出 PDF 文字输出所需的数值，
 * 之后的读取不再抛出异常。数值均为字体单位（unitsPerEm）。</p>
 */
public class TrueTypeFont {

    /** 字族名（name 表 nameID 16，缺省时取 nameID 1）；没有时为 null。 */
    public String fontFamily;

    /** PostScript 名（nameID 6）；没有时为 null。 */
    String postScriptName;

    int numGlyphs;

    int unitsPerEm;

    /** 每个 GID 的推进宽度（字体单位）；没有 hmtx 时为 null。 */
    int[] advances;

    /** head 表外接框 xMin, yMin, xMax, yMax。 */
    int[] bbox;

    /** 上升高度与下降高度（hhea，缺省时取 OS/2 typo）。 */
    int ascender;

    int descender;

    /** post 表斜体角度。 */
    float italicAngle;

    boolean fixedPitch;

    boolean serif;

    boolean italic;

    /** 是否为 CFF 外形（含 CFF 表）。 */
    boolean cff;

    /** Unicode cmap 子表；没有时为 null。 */
    CmapSubtable unicodeCmap;

    /**
     * 解析单个字体（非 TTC）。
     *
     * @param data 字体文件字节
     * @return 本对象
     * @throws IOException 数据损坏或缺少必需的表
     */
    public TrueTypeFont parse(byte[] data) throws IOException {
        // Twelve bytes is the size of the sfnt header, which holds the version, the table count
        // and the search fields.
        if (data == null || data.length < 12) {
            throw new IOException("字体数据过短");
        }
        if (data[0] == 't' && data[1] == 't' && data[2] == 'c' && data[3] == 'f') {
            throw new IOException("TrueType 字体集合需先取出单个字体");
        }
        boolean otto = data[0] == 'O' && data[1] == 'T' && data[2] == 'T' && data[3] == 'O';
        // 内嵌字体常缺 name/post/cmap 表，按内嵌模式宽松解析
        TTFParser parser = otto ? new OTFParser(true) : new TTFParser(true);
        // The fontbox font is closed as soon as read() returns, so every value needed later has to
        // be copied inside read().
        try (org.apache.fontbox.ttf.TrueTypeFont font = parser.parse(new RandomAccessReadBuffer(data))) {
            read(font);
        }
        return this;
    }

    private void read(org.apache.fontbox.ttf.TrueTypeFont font) throws IOException {
        numGlyphs = font.getNumberOfGlyphs();
        HeaderTable head = font.getHeader();
        // A zero or negative unitsPerEm becomes 1000, so the 1000 / unitsPerEm scaling in
        // FontMetrics and FontDescriptor never divides by zero.
        unitsPerEm = head.getUnitsPerEm() > 0 ? head.getUnitsPerEm() : 1000;
        bbox = new int[]{head.getXMin(), head.getYMin(), head.getXMax(), head.getYMax()};
        cff = font.getTableMap().containsKey("CFF ") || font.getTableMap().containsKey("CFF2");

        NamingTable naming = font.getNaming();
        if (naming != null) {
            String preferred = naming.getName(16, NameRecord.PLATFORM_WINDOWS,
                    NameRecord.ENCODING_WINDOWS_UNICODE_BMP, NameRecord.LANGUAGE_WINDOWS_EN_US);
            fontFamily = preferred != null ? preferred : naming.getFontFamily();
            postScriptName = naming.getPostScriptName();
        }

        HorizontalHeaderTable hhea = font.getHorizontalHeader();
        HorizontalMetricsTable hmtx = font.getHorizontalMetrics();
        // Advances are filled only when hhea declares at least one metric; otherwise advances
        // stays null and FontMetrics reports no widths.
        if (hhea != null && hmtx != null && hhea.getNumberOfHMetrics() > 0) {
            advances = new int[numGlyphs];
            for (int gid = 0; gid < numGlyphs; gid++) {
                // 超出 numberOfHMetrics 的 GID 沿用最后一项（由 fontbox 处理）
                advances[gid] = hmtx.getAdvanceWidth(gid);
            }
        }
        OS2WindowsMetricsTable os2 = font.getOS2Windows();
        // hhea values are used unless both are zero; if neither table is usable, both extents stay
        // 0.
        if (hhea != null && (hhea.getAscender() != 0 || hhea.getDescender() != 0)) {
            ascender = hhea.getAscender();
            descender = hhea.getDescender();
        } else if (os2 != null) {
            ascender = os2.getTypoAscender();
            descender = os2.getTypoDescender();
        }

        PostScriptTable post = font.getPostScript();
        if (post != null) {
            italicAngle = post.getItalicAngle();
            fixedPitch = post.getIsFixedPitch() != 0;
        }
        // A font counts as italic if the macStyle bit, a nonzero post angle or the OS/2
        // fsSelection italic bit says so.
        italic = (head.getMacStyle() & HeaderTable.MAC_STYLE_ITALIC) != 0 || italicAngle != 0;
        if (os2 != null) {
            italic |= (os2.getFsSelection() & 1) != 0;
            // sFamilyClass 高字节 1..7 为衬线类；或 PANOSE 拉丁文本的衬线样式 2..10
            int familyClass = (os2.getFamilyClass() >> 8) & 0xFF;
            byte[] panose = os2.getPanose();
            // Example: sFamilyClass 0x0105 has high byte 1 and so counts as serif.
            serif = (familyClass >= 1 && familyClass <= 7)
                    || (panose != null && panose.length > 1 && panose[0] == 2 && panose[1] >= 2 && panose[1] <= 10);
        }
        // Without a cmap table, or without a usable Unicode subtable, unicodeCmap is null and
        // FontDescriptor flags the font symbolic.
        unicodeCmap = unicodeCmap(font.getCmap());
    }

    /** 选 Unicode cmap 子表：优先全平面 (3,10)/(0,4)/(0,6)，其次 BMP (3,1) 与其余 (0,x)。 */
    private static CmapSubtable unicodeCmap(CmapTable cmap) {
        if (cmap == null) {
            return null;
        }
        CmapSubtable bmp = null;
        // The first full-repertoire subtable ends the search at once; otherwise the first BMP or
        // other Unicode-platform candidate seen is kept, so table order decides between equal
        // candidates.
        for (CmapSubtable s : cmap.getCmaps()) {
            int p = s.getPlatformId();
            int e = s.getPlatformEncodingId();
            if ((p == CmapTable.PLATFORM_WINDOWS && e == CmapTable.ENCODING_WIN_UNICODE_FULL)
                    || (p == CmapTable.PLATFORM_UNICODE && (e == 4 || e == 6))) {
                return s;
            }
            // (0,5) 为异体字选择序列，不能按字符查字形
            if (bmp == null && ((p == CmapTable.PLATFORM_WINDOWS && e == CmapTable.ENCODING_WIN_UNICODE_BMP)
                    || (p == CmapTable.PLATFORM_UNICODE && e != 5))) {
                bmp = s;
            }
        }
        return bmp;
    }

    /** maxp 表的字形数。 */
    public int getNumGlyphs() {
        return numGlyphs;
    }
}
