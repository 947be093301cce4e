/*
 * Parses a single sfnt font into a map of tag to table bytes in directory order, and builds a
 * pruned font from a chosen tag set. read copies every table out of the input and rejects
 * collections, truncated directories and tables that run past the end of the data. rebuild sorts
 * the kept tables by tag and checks that the required metric and outline tables are present. It
 * then lays out a fresh directory with 4-byte aligned table data, recomputes each table checksum
 * and patches head.checkSumAdjustment last, because that value depends on every other byte.
 */
package org.zallero.converter.pdf.textobj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * sfnt 容器（offset table + table directory）的最小读写器。
 *
 * <p>读出各表原始字节，保留需要的表、重写表目录并重算校验和。不做字形解析，
 * 因此对 TrueType（glyf/loca）与 CFF 表集合都适用。</p>
 *
 * <p>注意：实现假定输入是单个 sfnt，字体集合（TTC）会被拒绝。</p>
 */
final class SfntTable {

    /**
     * Each directory record holds tag, checksum, offset and length at +0, +4, +8 and +12.
     */
    private static final int RECORD_LENGTH = 16;
    /** sfnt 校验和约定：整文件溢出求和为该常量，写入 head.checkSumAdjustment */
    private static final long CHECKSUM_MAGIC = 0xB1B0_AFBAL;

    /**
     * Written back unchanged as the first field of the rebuilt header.
     */
    private final int sfntVersion;
    /** 保持表目录顺序 */
    private final Map<String, byte[]> tables;

    private SfntTable(int sfntVersion, Map<String, byte[]> tables) {
        this.sfntVersion = sfntVersion;
        this.tables = tables;
    }

    /** 解析 sfnt 容器（offset table + table directory） */
    static SfntTable read(byte[] data) throws IOException {
        // The 12-byte offset table holds the version, numTables and three binary-search fields.
        if (data == null || data.length < 12) {
            throw new IOException("sfnt 数据长度不足 12 字节，无法读取表目录");
        }
        int sfntVersion = readS32(data, 0);
        // This is the collection header signature; the directory of a collection sits behind a
        // different header, so it is rejected here rather than misread.
        if (sfntVersion == 0x74746366) {
            throw new IOException("字体集合（TTC）不是单个 sfnt，需先提取后再读取表目录");
        }
        int numTables = readU16(data, 4);
        // The long arithmetic avoids int overflow; for example, 3 tables need 12 + 48 = 60 bytes
        // before any table data.
        if (numTables <= 0 || 12L + (long) numTables * RECORD_LENGTH > data.length) {
            throw new IOException("sfnt 表目录被截断：表数量 " + numTables + " 个");
        }
        Map<String, byte[]> tables = new LinkedHashMap<String, byte[]>();
        for (int i = 0; i < numTables; i++) {
            int recordOffset = 12 + i * RECORD_LENGTH;
            // The stored checksum at +4 is never read, because rebuild recomputes it.
            String tag = new String(data, recordOffset, 4, StandardCharsets.ISO_8859_1);
            long tableOffset = readU32(data, recordOffset + 8);
            long tableLength = readU32(data, recordOffset + 12);
            // readU32 never returns a negative value, so the end bound is the real guard; passing
            // it keeps the int casts below in range.
            if (tableOffset < 0 || tableLength < 0 || tableOffset + tableLength > data.length) {
                throw new IOException("sfnt 表 " + tag + " 的数据越界："
                        + tableOffset + " + " + tableLength + " > " + data.length + " 字节");
            }
            // A duplicate tag overwrites the earlier bytes but keeps its first position in
            // iteration order.
            tables.put(tag, Arrays.copyOfRange(data, (int) tableOffset, (int) (tableOffset + tableLength)));
        }
        return new SfntTable(sfntVersion, Collections.unmodifiableMap(tables));
    }

    List<String> getTags() {
        List<String> tags = new ArrayList<String>(tables.keySet());
        // Returns a new sorted list that does not follow directory order.
        Collections.sort(tags);
        return tags;
    }

    byte[] getTable(String tag) {
        return tables.get(tag);
    }

    /** head.unitsPerEm；读取失败返回 1000 兜底 */
    int getUnitsPerEm() {
        byte[] head = tables.get("head");
        if (head != null && head.length >= 20) {
            // unitsPerEm sits at byte 18 of head, which is why at least 20 bytes are needed; a
            // stored 0 also falls back to 1000.
            int unitsPerEm = readU16(head, 18);
            return unitsPerEm > 0 ? unitsPerEm : 1000;
        }
        return 1000;
    }

    /** maxp.numGlyphs */
    int getNumGlyphs() {
        byte[] maxp = tables.get("maxp");
        if (maxp != null && maxp.length >= 6) {
            // numGlyphs sits at byte 4 of maxp; a missing or short table yields 0.
            return readU16(maxp, 4);
        }
        return 0;
    }

    /**
     * 按给定表集合重写 sfnt：剪枝表目录、重算各表校验和与偏移、刷新 head.checkSumAdjustment。
     *
     * @param keepTags 需要保留的表 tag（缺失于源字体的会被跳过；关键表缺失报错）
     */
    static byte[] rebuild(SfntTable original, List<String> keepTags) throws IOException {
        // The source is checked first; the required-table loop below also fails if keepTags leaves
        // head out.
        if (!original.tables.containsKey("head")) {
            throw new IOException("字体缺少 head 表，无法重写 sfnt");
        }
        // 按 tag 排序保留所需表，随后校验关键表
        Map<String, byte[]> kept = new TreeMap<String, byte[]>();
        for (String tag : keepTags) {
            byte[] table = original.tables.get(tag);
            if (table != null) {
                kept.put(tag, table.clone());
            }
        }
        for (String required : new String[]{"head", "hhea", "hmtx", "maxp"}) {
            if (!kept.containsKey(required)) {
                throw new IOException("字体缺少必要表 " + required + "，无法重写 sfnt");
            }
        }
        // The outline set is either glyf and loca together, or the CFF tag with its trailing
        // space.
        boolean trueTypeOutline = kept.containsKey("glyf") && kept.containsKey("loca");
        if (!trueTypeOutline && !kept.containsKey("CFF ")) {
            throw new IOException("字体既无 glyf/loca 也无 CFF 表，无法重写 sfnt");
        }
        if (trueTypeOutline && !kept.containsKey("cmap")) {
            throw new IOException("TrueType 字体缺少 cmap 表，无法重写 sfnt");
        }
        int numTables = kept.size();
        // entrySelector = floor(log2(numTables)), so searchRange never exceeds numTables * 16.
        int entrySelector = 31 - Integer.numberOfLeadingZeros(numTables);
        int searchRange = (1 << entrySelector) * RECORD_LENGTH;
        int rangeShift = numTables * RECORD_LENGTH - searchRange;
        int headerLength = 12 + numTables * RECORD_LENGTH;
        // Each table is padded to a multiple of 4 so the next one starts aligned; the new array
        // leaves the padding bytes at zero.
        int totalLength = headerLength;
        for (byte[] table : kept.values()) {
            totalLength += align4(table.length);
        }
        byte[] sfnt = new byte[totalLength];
        writeS32(sfnt, 0, original.sfntVersion);
        writeU16(sfnt, 4, numTables);
        writeU16(sfnt, 6, searchRange);
        writeU16(sfnt, 8, entrySelector);
        writeU16(sfnt, 10, rangeShift);
        int recordOffset = 12;
        int dataOffset = headerLength;
        // Stays -1 only without head, which the required-table check already rules out.
        int headOffset = -1;
        for (Map.Entry<String, byte[]> entry : kept.entrySet()) {
            String tag = entry.getKey();
            byte[] table = entry.getValue();
            // Records and data advance together, so record i describes the i-th table in tag
            // order.
            System.arraycopy(tag.getBytes(StandardCharsets.ISO_8859_1), 0, sfnt, recordOffset, 4);
            System.arraycopy(table, 0, sfnt, dataOffset, table.length);
            if ("head".equals(tag)) {
                headOffset = dataOffset;
                // 校验和计算时 head.checkSumAdjustment 必须为 0
                writeU32(sfnt, dataOffset + 8, 0L);
            }
            // Sums the unpadded length; because the padding is zero, this matches a sum over the
            // padded table, and head is summed with its adjustment already zeroed.
            writeU32(sfnt, recordOffset + 4, checksum(sfnt, dataOffset, table.length));
            writeU32(sfnt, recordOffset + 8, dataOffset);
            writeU32(sfnt, recordOffset + 12, table.length);
            recordOffset += RECORD_LENGTH;
            dataOffset += align4(table.length);
        }
        long fileChecksum = checksum(sfnt, 0, sfnt.length);
        // Subtracting modulo 2^32 makes the whole-file sum equal the constant once this is
        // written; head's own directory checksum keeps its zeroed-adjustment value.
        writeU32(sfnt, headOffset + 8, (CHECKSUM_MAGIC - fileChecksum) & 0xFFFFFFFFL);
        return sfnt;
    }

    /** sfnt 校验和：以 4 字节为单位整数求和（越界按 0 填充） */
    private static long checksum(byte[] data, int offset, int length) {
        long sum = 0;
        // A trailing partial word is filled with zero bytes, so the five bytes 01 02 03 04 05 sum
        // as 0x01020304 + 0x05000000.
        for (int i = 0; i < length; i += 4) {
            long word = 0;
            for (int j = 0; j < 4; j++) {
                int pos = offset + i + j;
                word = (word << 8) | (pos < offset + length ? data[pos] & 0xFF : 0);
            }
            sum += word;
        }
        // The mask keeps 32-bit wraparound; the long sum cannot overflow for inputs of array size.
        return sum & 0xFFFFFFFFL;
    }

    private static int align4(int length) {
        // Rounds up to a multiple of 4: 5 becomes 8, 8 stays 8, 0 stays 0.
        return (length + 3) & ~3;
    }

    static int readU16(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    static long readU32(byte[] data, int pos) {
        return ((long) (data[pos] & 0xFF) << 24)
                | ((long) (data[pos + 1] & 0xFF) << 16)
                | ((long) (data[pos + 2] & 0xFF) << 8)
                | (data[pos + 3] & 0xFF);
    }

    static int readS32(byte[] data, int pos) {
        // Reinterprets the unsigned value as an int, so a value with the high bit set becomes
        // negative.
        return (int) readU32(data, pos);
    }

    private static void writeU16(byte[] data, int pos, int value) {
        data[pos] = (byte) ((value >>> 8) & 0xFF);
        data[pos + 1] = (byte) (value & 0xFF);
    }

    private static void writeU32(byte[] data, int pos, long value) {
        data[pos] = (byte) ((value >>> 24) & 0xFF);
        data[pos + 1] = (byte) ((value >>> 16) & 0xFF);
        data[pos + 2] = (byte) ((value >>> 8) & 0xFF);
        data[pos + 3] = (byte) (value & 0xFF);
    }

    private static void writeS32(byte[] data, int pos, int value) {
        writeU32(data, pos, value & 0xFFFFFFFFL);
    }

    /** 拼接字节数组（跳过 null） */
    static byte[] concat(byte[]... parts) {
        // Null parts are skipped, so passing only nulls gives an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }
}
