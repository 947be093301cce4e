package org.zallero.converter.pdf.textobj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * 把「裸 CFF」(CFF Table 原始字节, 无 sfnt 容器)包装成完整的 OpenType(含 {@code CFF } 表 + 配套的标准占位表)。
 *
 * <p>用法场景:{@link FontFileFormat#detect} 识别出输入是裸 CFF(魔数 {@code 0x01000402} / {@code 0x01000403})时,
 * 可通过本类补齐 sfnt 骨架。</p>
 *
 * <p>本类把输入的 CFF 字节连同 sfnt 表(head/hhea/maxp/loca/hmtx/name/OS\/2,以及可选的 cmap)
 * 一起写进标准的 sfnt Offset Table(OTTO 魔数),再交给 {@link SfntTable#rebuild} 重建输出。</p>
 */
final class CffFontData {

    /**
     * Tag written at offset 0 of the intermediate sfnt stream built by writeSfnt.
     */
    private static final int TAG_OTTO = 0x4F54544F;  // 'OTTO' — sfnt + CFF outlines

    private static final int UNITS_PER_EM = 1000;

    private CffFontData() {
    }

    /**
     * 判断输入字节是否“裸 CFF”。
     *
     * @param data 字体字节
     * @return true 如果首 4 字节为 0x01000402 或 0x01000403
     */
    static boolean isBareCff(byte[] data) {
        // Data shorter than 4 bytes cannot hold the header tag, so it is rejected rather than
        // read.
        if (data == null || data.length < 4) {
            return false;
        }
        int tag = SfntTable.readS32(data, 0);
        return tag == 0x01000402 || tag == 0x01000403;
    }

    /**
     * 把裸 CFF 字节包装成 sfnt OpenType 布局。
     *
     * <p>生成的 sfnt 包含以下表:</p>
     * <ul>
     *   <li>{@code CFF } — 输入的裸 CFF 字节(逐字节不变)</li>
     *   <li>{@code head} — 54 字节固定结构:magic / indexToLocFormat=0 / bbox 取参数</li>
     *   <li>{@code hhea} — 36 字节:numberOfHMetrics=numGlyphs</li>
     *   <li>{@code maxp} — 32 字节:version 0x5000 + numGlyphs</li>
     *   <li>{@code hmtx} — 每字形 4 字节(advance + lsb),lsb 全 0</li>
     *   <li>{@code loca} — 长度 = 4 × (numGlyphs+1),全 0</li>
     *   <li>{@code name} — 仅一条 PostScript Name 记录</li>
     *   <li>{@code OS\/2} — 最小集必需字段,其它字段 0</li>
     * </ul>
     *
     * <p>{@code loca} 中所有 offset 填 0 — 因为 CFF 是自包含矢量,不依赖 loca。</p>
     *
     * @param cff            输入的裸 CFF 字节
     * @param numGlyphs      字形数量
     * @param widths         每字形 advance(长度不足时补 0)
     * @param fontBBox       FontBBox 4 元素
     * @param postScriptName PostScript 全名
     * @return 套壳后的 OpenType 字节
     * @throws IOException 输入字节不是裸 CFF 或字形数量不合法
     */
    static byte[] wrap(byte[] cff,
                       int numGlyphs,
                       int[] widths,
                       float[] fontBBox,
                       String postScriptName) throws IOException {
        return wrap(cff, numGlyphs, widths, fontBBox, postScriptName, null);
    }

    /**
     * 把裸 CFF 字节包装成 sfnt OpenType 布局,并尽量从字形名推断真实 Unicode cmap。
     *
     * <p>可明确映射为 Unicode 的字形名会写进嵌入字体内部 cmap。</p>
     *
     * @param cff            输入的裸 CFF 字节
     * @param numGlyphs      字形数量
     * @param widths         每字形 advance(长度不足时补 0)
     * @param fontBBox       FontBBox 4 元素
     * @param postScriptName PostScript 全名
     * @param glyphNames     每字形名;可为 null
     * @return 套壳后的 OpenType 字节
     * @throws IOException 输入字节不是裸 CFF 或字形数量不合法
     */
    static byte[] wrap(byte[] cff,
                       int numGlyphs,
                       int[] widths,
                       float[] fontBBox,
                       String postScriptName,
                       String[] glyphNames) throws IOException {
        // numGlyphs alone sizes hhea, maxp, hmtx and loca; it is not compared with the glyph count
        // inside the CFF data.
        if (!isBareCff(cff)) {
            throw new IOException("不是裸 CFF 数据（首 4 字节应为 0x01000402 / 0x01000403），无法包装为 OpenType");
        }
        if (numGlyphs <= 0) {
            throw new IOException("字形数量 " + numGlyphs + " 个不合法，无法包装裸 CFF 为 OpenType");
        }

        // 1) 构造各表
        byte[] head = buildHead(fontBBox);
        byte[] hhea = buildHhea(numGlyphs, widths);
        byte[] maxp = buildMaxp(numGlyphs);
        byte[] hmtx = buildHmtx(numGlyphs, widths);
        byte[] loca = new byte[(numGlyphs + 1) * 4];
        byte[] os2 = buildOS2();
        byte[] name = buildName(postScriptName);

        // 2) 按 tag 字典序收集到 TreeMap
        Map<String, byte[]> tableMap = new TreeMap<>();
        tableMap.put("CFF ", cff);
        tableMap.put("OS/2", os2);
        tableMap.put("head", head);
        tableMap.put("hhea", hhea);
        tableMap.put("hmtx", hmtx);
        tableMap.put("loca", loca);
        tableMap.put("maxp", maxp);
        tableMap.put("name", name);
        byte[] cmap = buildCmap(glyphNames);
        if (cmap != null) {
            tableMap.put("cmap", cmap);
        }

        String[] keep = {"CFF ", "cmap", "OS/2", "head", "hhea", "hmtx", "loca", "maxp", "name"};
        // The assembled stream is parsed back and rebuilt with the listed tags. "cmap" is listed
        // even though it is present only when buildCmap returned a table.
        return SfntTable.rebuild(SfntTable.read(writeSfnt(tableMap)), Arrays.asList(keep));
    }

    /**
     * 根据字形名生成 cmap 表(Windows Unicode BMP format 4 + Windows Unicode full format 12)。
     * 仅写入可明确映射为 Unicode 的字形。
     */
    private static byte[] buildCmap(String[] glyphNames) {
        // Returns null when no name maps to a code point, and wrap then leaves the cmap table out
        // entirely.
        if (glyphNames == null || glyphNames.length == 0) {
            return null;
        }
        // The TreeMap keeps code points ascending, which both the format 4 segments and the format
        // 12 groups rely on.
        TreeMap<Integer, Integer> unicodeToGid = new TreeMap<>();
        for (int gid = 0; gid < glyphNames.length; gid++) {
            Integer code = unicodeOfGlyphName(glyphNames[gid]);
            if (code != null) {
                // When several glyphs resolve to the same code point, the lowest glyph index keeps
                // it.
                unicodeToGid.putIfAbsent(code, gid);
            }
        }
        if (unicodeToGid.isEmpty()) {
            return null;
        }

        List<int[]> singles = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : unicodeToGid.entrySet()) {
            // Code points above 0xFFFF cannot be expressed in format 4, so they appear only in the
            // format 12 subtable.
            if (entry.getKey() <= 0xFFFF) {
                singles.add(new int[]{entry.getKey(), entry.getValue()});
            }
        }

        // Each BMP code gets its own one-code segment, plus the closing 0xFFFF segment. So
        // segCount is at least 1 even when every code lies above 0xFFFF.
        int segCount = singles.size() + 1;
        // searchRange is twice the largest power of two not above segCount, and entrySelector is
        // its log2. rangeShift is what remains of 2 × segCount. For segCount 5 this gives
        // entrySelector 2, searchRange 8 and rangeShift 2.
        int entrySelector = 31 - Integer.numberOfLeadingZeros(segCount);
        int searchRange = 2 * (1 << entrySelector);
        int endCodesPos = 14;
        // The extra 2 bytes skip the reserved pad between the endCode and startCode arrays. With
        // segCount 3 the subtable is 14 + 8 + 6 + 6 + 6 = 40 bytes.
        int startCodesPos = endCodesPos + 2 * segCount + 2;
        int idDeltaPos = startCodesPos + 2 * segCount;
        int idRangePos = idDeltaPos + 2 * segCount;
        int length = idRangePos + 2 * segCount;
        byte[] fmt4 = new byte[length];
        writeU16(fmt4, 0, 4);
        writeU16(fmt4, 2, length);
        writeU16(fmt4, 4, 0);
        writeU16(fmt4, 6, 2 * segCount);
        writeU16(fmt4, 8, searchRange);
        writeU16(fmt4, 10, entrySelector);
        writeU16(fmt4, 12, 2 * segCount - searchRange);
        for (int i = 0; i < singles.size() + 1; i++) {
            int code = i < singles.size() ? singles.get(i)[0] : 0xFFFF;
            int gid = i < singles.size() ? singles.get(i)[1] : 0;
            writeU16(fmt4, endCodesPos + 2 * i, code);
            writeU16(fmt4, startCodesPos + 2 * i, code);
            // idDelta is added to the code modulo 65536. For example, code 0x41 with glyph 3
            // stores 0xFFC2, and 0x41 + 0xFFC2 wraps to 3. The closing 0xFFFF segment gets delta
            // 1, which sends 0xFFFF to glyph 0.
            writeS16(fmt4, idDeltaPos + 2 * i, (gid - code) & 0xFFFF);
            // idRangeOffset 0 makes readers apply idDelta directly, so no glyphIdArray follows.
            writeU16(fmt4, idRangePos + 2 * i, 0);
        }

        List<int[]> groupsList = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : unicodeToGid.entrySet()) {
            int code = entry.getKey();
            int gid = entry.getValue();
            if (!groupsList.isEmpty()) {
                int[] last = groupsList.get(groupsList.size() - 1);
                // A group is extended only when both the code and the glyph index advance by one.
                // For example, A→3, B→4, C→9 become groups [0x41,0x42,3] and [0x43,0x43,9].
                if (code == last[1] + 1 && gid == last[2] + (code - last[0])) {
                    last[1] = code;
                    continue;
                }
            }
            groupsList.add(new int[]{code, code, gid});
        }
        // The 16-byte header holds format, reserved, a 32-bit length, a 32-bit language and the
        // group count. It is followed by 12 bytes per group: startCode, endCode, startGlyphID.
        byte[] fmt12 = new byte[16 + 12 * groupsList.size()];
        writeU16(fmt12, 0, 12);
        writeU16(fmt12, 2, 0);
        writeU32(fmt12, 4, fmt12.length);
        writeU32(fmt12, 8, 0);
        writeU32(fmt12, 12, groupsList.size());
        for (int i = 0; i < groupsList.size(); i++) {
            int[] group = groupsList.get(i);
            writeU32(fmt12, 16 + 12 * i, group[0]);
            writeU32(fmt12, 20 + 12 * i, group[1]);
            writeU32(fmt12, 24 + 12 * i, group[2]);
        }

        // Version and table count take 4 bytes, followed by two 8-byte encoding records, so the
        // first subtable starts at offset 20.
        int header = 4 + 8 * 2;
        byte[] cmap = new byte[header + fmt4.length + fmt12.length];
        writeU16(cmap, 0, 0);
        // There are two encoding records, Windows Unicode BMP (3,1) and Windows Unicode full
        // (3,10), listed in ascending encoding ID order.
        writeU16(cmap, 2, 2);
        writeU16(cmap, 4, 3);
        writeU16(cmap, 6, 1);
        writeU32(cmap, 8, header);
        writeU16(cmap, 12, 3);
        writeU16(cmap, 14, 10);
        writeU32(cmap, 16, header + fmt4.length);
        System.arraycopy(fmt4, 0, cmap, header, fmt4.length);
        System.arraycopy(fmt12, 0, cmap, header + fmt4.length, fmt12.length);
        return cmap;
    }

    /**
     * 从 Adobe 风格字形名推断 Unicode 码点。只处理确定性规则和常用标点等符号,不把装饰变体折叠为基字母。
     */
    static Integer unicodeOfGlyphName(String glyphName) {
        if (glyphName == null || glyphName.isEmpty()) {
            return null;
        }
        // Single-character names map to that character's UTF-16 code, e.g. "A" → 0x41. This covers
        // the letters and digits the lookup table does not list.
        if (glyphName.length() == 1) {
            return (int) glyphName.charAt(0);
        }
        // This check must run before the "u" branch: "uni0041" also starts with "u" and is 7 long,
        // but "ni0041" would not parse. Only a name of exactly four hex digits after "uni" is
        // read, so a suffixed variant such as "uni0041.sc" is not folded onto its base letter.
        if (glyphName.startsWith("uni") && glyphName.length() == 7) {
            try {
                return Integer.parseInt(glyphName.substring(3, 7), 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Handles "u" followed by 4 to 6 hex digits, e.g. "u1F600" → 0x1F600, which then appears
        // only in format 12.
        if (glyphName.startsWith("u") && glyphName.length() >= 5 && glyphName.length() <= 7) {
            try {
                return Integer.parseInt(glyphName.substring(1), 16);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Names missing from the table return null, so that glyph gets no cmap entry.
        return GLYPH_LIST_LOOKUP.apply(glyphName);
    }

    /**
     * This field is set during class initialization, before unicodeOfGlyphName can run, even
     * though it is declared after its use.
     */
    private static final Function<String, Integer> GLYPH_LIST_LOOKUP = glyphName -> {
        switch (glyphName) {
            case "space": return 0x0020;
            case "exclam": return 0x0021;
            case "quotedbl": return 0x0022;
            case "numbersign": return 0x0023;
            case "dollar": return 0x0024;
            case "percent": return 0x0025;
            case "ampersand": return 0x0026;
            case "quotesingle": return 0x0027;
            case "quoteright": return 0x2019;
            case "quoteleft": return 0x2018;
            case "parenleft": return 0x0028;
            case "parenright": return 0x0029;
            case "asterisk": return 0x002A;
            case "plus": return 0x002B;
            case "comma": return 0x002C;
            case "hyphen": return 0x002D;
            case "period": return 0x002E;
            case "slash": return 0x002F;
            case "colon": return 0x003A;
            case "semicolon": return 0x003B;
            case "less": return 0x003C;
            case "equal": return 0x003D;
            case "greater": return 0x003E;
            case "question": return 0x003F;
            case "at": return 0x0040;
            case "bracketleft": return 0x005B;
            case "backslash": return 0x005C;
            case "bracketright": return 0x005D;
            case "asciicircum": return 0x005E;
            case "underscore": return 0x005F;
            case "grave": return 0x0060;
            case "braceleft": return 0x007B;
            case "bar": return 0x007C;
            case "braceright": return 0x007D;
            case "asciitilde": return 0x007E;
            case "bullet": return 0x2022;
            case "endash": return 0x2013;
            case "emdash": return 0x2014;
            case "quotedblleft": return 0x201C;
            case "quotedblright": return 0x201D;
            case "ellipsis": return 0x2026;
            case "yen": return 0x00A5;
            case "copyright": return 0x00A9;
            case "registered": return 0x00AE;
            case "degree": return 0x00B0;
            case "plusminus": return 0x00B1;
            case "multiply": return 0x00D7;
            case "divide": return 0x00F7;
            default: return null;
        }
    };

    /**
     * 构造 sfnt head 表(54 字节)。
     */
    private static byte[] buildHead(float[] fontBBox) {
        byte[] head = new byte[54];
        writeU32(head, 0, 0x00010000);                 // version 1.0
        writeU32(head, 4, 0x00010000);                 // fontRevision
        writeU32(head, 8, 0);                          // checkSumAdjustment
        writeU32(head, 12, 0x5F0F3CF5);                // magicNumber
        writeU16(head, 16, 0);                         // flags
        writeU16(head, 18, UNITS_PER_EM);              // unitsPerEm
        // The created and modified timestamps, offsets 20 to 35, stay zero.
        writeU32(head, 20, 0);                         // created hi
        writeU32(head, 24, 0);                         // created lo
        // Bounding box values are rounded to integers. A null or shorter-than-4 FontBBox falls
        // back to 0,0,1000,1000, one em square.
        int[] box = (fontBBox != null && fontBBox.length >= 4)
                ? new int[]{Math.round(fontBBox[0]), Math.round(fontBBox[1]),
                            Math.round(fontBBox[2]), Math.round(fontBBox[3])}
                : new int[]{0, 0, UNITS_PER_EM, UNITS_PER_EM};
        writeS16(head, 36, box[0]);                    // xMin
        writeS16(head, 38, box[1]);                    // yMin
        writeS16(head, 40, box[2]);                    // xMax
        writeS16(head, 42, box[3]);                    // yMax
        writeU16(head, 44, 0);                         // macStyle
        writeU16(head, 46, 8);                         // lowestRecPPEM
        writeS16(head, 48, 2);                         // fontDirectionHint
        writeS16(head, 50, 0);                         // indexToLocFormat=0 (短 offset)
        writeS16(head, 52, 0);                         // glyphDataFormat
        return head;
    }

    /**
     * 构造 sfnt hhea 表(36 字节)。
     */
    private static byte[] buildHhea(int numGlyphs, int[] widths) {
        byte[] hhea = new byte[36];
        writeU32(hhea, 0, 0x00010000);                 // version 1.0
        writeS16(hhea, 4, 800);                        // ascent
        writeS16(hhea, 6, -200);                       // descent
        writeS16(hhea, 8, 0);                          // lineGap
        int maxAdvance = 0;
        // Only the first numGlyphs widths count toward advanceWidthMax. The result is clamped into
        // 0..0xFFFF, so null, empty or all-negative widths give 0.
        for (int i = 0; i < numGlyphs; i++) {
            if (widths != null && i < widths.length) {
                maxAdvance = Math.max(maxAdvance, widths[i]);
            }
        }
        writeU16(hhea, 10, Math.max(0, Math.min(0xFFFF, maxAdvance)));  // advanceWidthMax
        writeS16(hhea, 12, 0);     // minLSB
        writeS16(hhea, 14, 0);     // minRSB
        writeS16(hhea, 16, 0);     // xMaxExtent
        writeS16(hhea, 18, 1);     // caretSlopeRise
        writeS16(hhea, 20, 0);     // caretSlopeRun
        writeS16(hhea, 22, 0);     // caretOffset
        writeU16(hhea, 32, 0);     // metricDataFormat
        // This equals numGlyphs because buildHmtx writes a full advance and lsb pair for every
        // glyph.
        writeU16(hhea, 34, numGlyphs);  // numberOfHMetrics
        return hhea;
    }

    /**
     * 构造 sfnt hmtx 表(每字形 4 字节,advance + lsb)。
     */
    private static byte[] buildHmtx(int numGlyphs, int[] widths) {
        byte[] hmtx = new byte[numGlyphs * 4];
        for (int gid = 0; gid < numGlyphs; gid++) {
            // Missing widths become 0, and the rest are clamped to 0..0xFFFF, the same bounds used
            // for advanceWidthMax.
            int advance = (widths != null && gid < widths.length)
                    ? Math.max(0, Math.min(0xFFFF, widths[gid]))
                    : 0;
            writeU16(hmtx, gid * 4, advance);
            writeS16(hmtx, gid * 4 + 2, 0);  // LSB
        }
        return hmtx;
    }

    /**
     * 构造 sfnt maxp 表(version 0.5,32 字节,除 numGlyphs 与 maxComponentDepth 外均为 0)。
     */
    private static byte[] buildMaxp(int numGlyphs) {
        byte[] maxp = new byte[32];
        // numGlyphs at offset 4 must agree with the number of hmtx records and with
        // numberOfHMetrics in hhea.
        writeU32(maxp, 0, 0x00005000);           // version 0.5(CFF 版)
        writeU16(maxp, 4, numGlyphs);
        writeU16(maxp, 6, 0);         // maxPoints (TrueType only)
        writeU16(maxp, 8, 0);         // maxContours (TrueType only)
        writeU16(maxp, 10, 0);        // maxCompositePoints
        writeU16(maxp, 12, 0);        // maxCompositeContours
        writeU16(maxp, 14, 0);        // maxZones
        writeU16(maxp, 16, 0);        // maxTwilightPoints
        writeU16(maxp, 18, 0);        // maxStorage
        writeU16(maxp, 20, 0);        // maxFunctionDefs
        writeU16(maxp, 22, 0);        // maxInstructionDefs
        writeU16(maxp, 24, 0);        // maxStackElements
        writeU16(maxp, 26, 0);        // maxSizeOfInstructions
        writeU16(maxp, 28, 0);        // maxComponentElements
        writeU16(maxp, 30, 1);        // maxComponentDepth
        return maxp;
    }

    /**
     * 构造 sfnt OS/2 表(最小集,78 字节)。
     */
    private static byte[] buildOS2() {
        // 78 bytes is the OS/2 version 0 length; everything after fsType stays zero.
        byte[] os2 = new byte[78];
        writeU16(os2, 0, 0x0000);                // version 0
        writeS16(os2, 2, 500);                   // xAvgCharWidth
        writeU16(os2, 4, 400);                   // usWeightClass
        writeU16(os2, 6, 5);                     // usWidthClass
        writeU16(os2, 8, 0);                     // fsType
        return os2;
    }

    /**
     * 构造 sfnt name 表(最小集:仅 PostScript Name)。
     */
    private static byte[] buildName(String postScriptName) {
        // A null or empty name falls back to "CFFFont", so the record never has zero length.
        String name = (postScriptName == null || postScriptName.isEmpty())
                ? "CFFFont" : postScriptName;
        byte[] utf16 = name.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Format 0 header
        writeU16(out, 0);                                  // format
        writeU16(out, 1);                                  // count
        // String storage starts after the 6-byte header and the single 12-byte record, at 18. The
        // record's own offset of 0 is relative to that storage.
        int stringOffset = 6 + 12;                         // hdr(6) + 1 个记录(12 字节)
        writeU16(out, stringOffset);                       // string storage offset
        // Name record:platformID=3(Windows) + encodingID=1(Unicode BMP) + langID=0x0409
        // + nameID=6(PostScript Name)+ length + offset
        writeU16(out, 3);                                  // platformID
        writeU16(out, 1);                                  // encodingID
        writeU16(out, 0x0409);                             // languageID
        writeU16(out, 6);                                  // nameID
        // The length counts UTF-16BE bytes, two per BMP character, so "Abc" gives 6.
        writeU16(out, utf16.length);
        writeU16(out, 0);                                  // offset
        out.write(utf16, 0, utf16.length);
        return out.toByteArray();
    }

    /**
     * 把 {table tag → data} map 串联成 sfnt 字节流(OTTO + 完整 table directory)。
     */
    private static byte[] writeSfnt(Map<String, byte[]> tables) {
        int numTables = tables.size();
        int headerLength = 12 + 16 * numTables;
        int totalLength = headerLength;
        for (byte[] data : tables.values()) {
            // Each table is padded to a 4-byte boundary, so a 54-byte head occupies 56 bytes. Its
            // directory record keeps the unpadded length.
            totalLength += (data.length + 3) & ~3;
        }
        byte[] sfnt = new byte[totalLength];
        writeU32(sfnt, 0, TAG_OTTO);
        writeU16(sfnt, 4, numTables);
        // searchRange, entrySelector, rangeShift and every record checksum stay zero. This stream
        // is only passed to SfntTable.read.
        writeU16(sfnt, 6, 0);
        writeU16(sfnt, 8, 0);
        writeU16(sfnt, 10, 0);
        int recordOffset = 12;
        int dataOffset = headerLength;
        // Records follow the TreeMap's ASCII key order, so "CFF " and "OS/2" come before the
        // lowercase tags.
        for (Map.Entry<String, byte[]> entry : tables.entrySet()) {
            byte[] tag = entry.getKey().getBytes(StandardCharsets.ISO_8859_1);
            // Exactly 4 tag bytes are copied. Every key used by wrap is 4 ISO-8859-1 characters,
            // including the trailing space in "CFF ".
            System.arraycopy(tag, 0, sfnt, recordOffset, 4);  // tag
            byte[] table = entry.getValue();
            System.arraycopy(table, 0, sfnt, dataOffset, table.length);       // 表数据
            writeU32(sfnt, recordOffset + 8, dataOffset);                     // offset
            writeU32(sfnt, recordOffset + 12, table.length);                  // length
            recordOffset += 16;
            dataOffset += (table.length + 3) & ~3;
        }
        return sfnt;
    }

    private static void writeU16(ByteArrayOutputStream out, int value) {
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    private static void writeU16(byte[] data, int pos, int value) {
        data[pos] = (byte) ((value >>> 8) & 0xFF);
        data[pos + 1] = (byte) (value & 0xFF);
    }

    private static void writeS16(byte[] data, int pos, int value) {
        writeU16(data, pos, value & 0xFFFF);
    }

    private static void writeU32(byte[] data, int pos, long value) {
        data[pos] = (byte) ((value >>> 24) & 0xFF);
        data[pos + 1] = (byte) ((value >>> 16) & 0xFF);
        data[pos + 2] = (byte) ((value >>> 8) & 0xFF);
        data[pos + 3] = (byte) (value & 0xFF);
    }
}
