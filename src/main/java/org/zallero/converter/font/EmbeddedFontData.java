/*
 * Turns font file bytes into one standalone sfnt program for embedding. A TrueType collection is
 * cut down to a single member font, and any other data is kept as given. of() checks the 'ttcf'
 * tag and hands collections to extract(), which rebuilds the table directory with new offsets,
 * while pad() keeps each table on a 4-byte boundary. isType1() is a separate check on raw bytes.
 */
package org.zallero.converter.font;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 可嵌入 PDF 的字体程序字节（单个 sfnt）。
 */
public final class EmbeddedFontData {

    private final byte[] data;

    private EmbeddedFontData(byte[] data) {
        this.data = data;
    }

    /**
     * 取字体程序：TrueType 字体集合（'ttcf'）按索引取出单个字体并重建为独立 sfnt，其余数据原样保留（忽略索引）。
     *
     * @param fontData 字体文件字节
     * @param ttcIndex TTC 中的字体索引，从 0 起
     * @throws IOException TTC 损坏或索引越界
     */
    public static EmbeddedFontData of(byte[] fontData, int ttcIndex) throws IOException {
        if (fontData.length >= 4 && fontData[0] == 't' && fontData[1] == 't'
                && fontData[2] == 'c' && fontData[3] == 'f') {
            try {
                return new EmbeddedFontData(extract(ByteBuffer.wrap(fontData), ttcIndex));
            } catch (BufferOverflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
                throw new IOException("TrueType 字体集合数据损坏：" + e, e);
            }
        }
        return new EmbeddedFontData(fontData);
    }

    /**
     * 从 TTC 取出第 index 个字体：复制其表目录与各表，表偏移改为相对新文件（4 字节对齐）。
     */
    private static byte[] extract(ByteBuffer in, int index) throws IOException {
        int numFonts = in.getInt(8);
        if (index < 0 || index >= numFonts) {
            throw new IOException("TTC 索引 " + index + " 越界，字体数 " + numFonts);
        }
        // The TTC header holds the font count at byte 8 and one 4-byte offset per font from byte
        // 12; each table record is 16 bytes: tag, checksum, offset, length.
        int sfnt = in.getInt(12 + 4 * index);
        int numTables = in.getShort(sfnt + 4) & 0xFFFF;
        int headerSize = 12 + 16 * numTables;
        // Example: 2 tables of 5 and 8 bytes give a 44-byte header plus 8 + 8 padded bytes, 60 in
        // total, with the tables placed at offsets 44 and 52.
        int total = headerSize;
        for (int i = 0; i < numTables; i++) {
            total += pad(in.getInt(sfnt + 12 + 16 * i + 12));
        }
        ByteBuffer out = ByteBuffer.allocate(total);
        // sfnt 版本、表数与二分查找参数原样复制
        out.put(in.array(), sfnt, 12);
        int offset = headerSize;
        for (int i = 0; i < numTables; i++) {
            int record = sfnt + 12 + 16 * i;
            int tableOffset = in.getInt(record + 8);
            int length = in.getInt(record + 12);
            out.position(12 + 16 * i);
            // Tag and checksum are copied unchanged and only the offset is rewritten; the
            // zero-filled buffer supplies the padding bytes between tables.
            out.put(in.array(), record, 8);
            out.putInt(offset);
            out.putInt(length);
            out.position(offset);
            out.put(in.array(), tableOffset, length);
            offset += pad(length);
        }
        return out.array();
    }

    private static int pad(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("表长度为负：" + length);
        }
        return (length + 3) & ~3;
    }

    /** 独立 sfnt 字节。 */
    public byte[] getData() {
        return data;
    }

    /**
     * 是否为 Type 1 字体程序：PFB 段头 {@code 0x80 0x01}，或 PFA 文本 {@code %!PS-AdobeFont} / {@code %!FontType1}。
     */
    public static boolean isType1(byte[] data) {
        if ((data[0] & 0xFF) == 0x80 && data[1] == 0x01) {
            return true;
        }
        String head = new String(data, 0, Math.min(data.length, 14), StandardCharsets.ISO_8859_1);
        return head.startsWith("%!PS-AdobeFont") || head.startsWith("%!FontType1");
    }
}
