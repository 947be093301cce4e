package org.zallero.converter.pdf.textobj;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.zallero.converter.font.EmbeddedFontData;

/**
 * 字体文件格式枚举 + 格式判定 + TTC 的 sfnt 提取。
 *
 * <p>识别规则(按顺序):</p>
 * <ul>
 *   <li>{@code 'ttcf'} → {@link #Collection}</li>
 *   <li>{@code 0x01000402} / {@code 0x01000403} → 裸 CFF,视为 {@link #OpenTypeCff}</li>
 *   <li>{@link EmbeddedFontData#isType1} 判定为 Type1 → {@link #Type1}</li>
 *   <li>{@code 'OTTO'} 或含 {@code CFF } 表 → {@link #OpenTypeCff}</li>
 *   <li>其它 → {@link #TrueType}</li>
 * </ul>
 */
enum FontFileFormat {

    /** TrueType:0x00010000 / 'true' 魔数 */
    TrueType(".ttf"),
    /** OpenType CFF:'OTTO' 魔数 */
    OpenTypeCff(".otf"),
    /** Type1 PFA / PFB */
    Type1(".pfb"),
    /** TrueType Collection:'ttcf' 魔数 */
    Collection(".ttc");

    private final String suffix;

    FontFileFormat(String suffix) {
        this.suffix = suffix;
    }

    String getSuffix() {
        return suffix;
    }

    /** @return 是否为 OpenType sfnt 家族(currently TrueType + OpenTypeCff) */
    boolean isOpenType() {
        // Collection and Type1 are excluded, so a collection must pass through toSfnt before it
        // counts as OpenType.
        return this == TrueType || this == OpenTypeCff;
    }

    /**
     * 通过字节魔数判断字体文件为 4 类中的哪一类。首 4 字节不能识别时按 Type1 → OpenTypeCff → TrueType 链兜底。
     *
     * @throws IOException 数据为空 / 长度不足 4
     */
    static FontFileFormat detect(byte[] data) throws IOException {
        // Null or short data is an error here, while isType1 and hasTable simply answer false for
        // it.
        if (data == null || data.length < 4) {
            throw new IOException("字体数据长度不足 4 字节，无法识别格式");
        }
        int tag = SfntTable.readS32(data, 0);
        // 'ttcf' is checked first, so a collection is never classified by its member fonts.
        if (tag == 0x74746366 /* 'ttcf' */) {
            return Collection;
        }
        // Bare CFF is checked before Type1, so isType1 is never consulted for data starting with
        // either CFF header tag.
        if (CffFontData.isBareCff(data)) {
            return OpenTypeCff;
        }
        if (isType1(data)) {
            return Type1;
        }
        // hasTable reads offset 0 as an sfnt directory. Data matching none of these checks,
        // including unrecognized bytes, ends up as TrueType.
        if (tag == 0x4F54544F /* 'OTTO' */ || hasTable(data, 0, "CFF ")) {
            return OpenTypeCff;
        }
        return TrueType;
    }

    /**
     * sfnt 标准化:TTC 取出指定索引的 sfnt 字节,其它格式原样返回。
     *
     * @param data     原始字体文件字节
     * @param ttcIndex TTC 索引;非 TTC 字体时忽略
     * @throws IOException TTC 解析失败
     */
    static byte[] toSfnt(byte[] data, int ttcIndex) throws IOException {
        // Non-TTC input, including null or short data, is returned as the same array without any
        // validation.
        if (data != null && data.length >= 4 && SfntTable.readS32(data, 0) == 0x74746366 /* 'ttcf' */) {
            return EmbeddedFontData.of(data, ttcIndex).getData();
        }
        return data;
    }

    /**
     * 单元测试入口,等同于 {@link #detect(byte[])}。
     */
    static FontFileFormat detectForTest(byte[] data) throws IOException {
        return detect(data);
    }

    /** 长度至少 4 字节时交由 {@link EmbeddedFontData#isType1} 判断是否为 Type1。 */
    static boolean isType1(byte[] data) {
        if (data == null || data.length < 4) {
            return false;
        }
        return EmbeddedFontData.isType1(data);
    }

    /**
     * 检查 sfnt 字节流是否包含指定 tag 表。tag 必须长度 4。sfnt 表头布局:
     * <pre>版本(4) + numTables(2) + 查找范围(6) + 表目录(每条 16 字节)</pre>
     */
    static boolean hasTable(byte[] data, long sfntOffset, String tag) {
        if (data == null || sfntOffset < 0 || sfntOffset + 12 > data.length) {
            return false;
        }
        int numTables = SfntTable.readU16(data, (int) sfntOffset + 4);
        byte[] wanted = tag.getBytes(StandardCharsets.ISO_8859_1);
        // A tag that is not exactly 4 bytes in ISO-8859-1 never matches.
        if (wanted.length != 4) {
            return false;
        }
        for (int i = 0; i < numTables; i++) {
            int recordOffset = (int) sfntOffset + 12 + i * 16;
            // A directory truncated before the wanted tag is found yields false instead of an
            // index error.
            if (recordOffset + 4 > data.length) {
                return false;
            }
            boolean same = true;
            for (int j = 0; j < 4; j++) {
                if (data[recordOffset + j] != wanted[j]) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
