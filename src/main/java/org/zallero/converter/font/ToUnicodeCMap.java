/*
 * Collects glyph-code to Unicode mappings and writes them out as a ToUnicode CMap program. The
 * mappings are kept sorted by code, so toCMapText emits them in ascending order. The code width is
 * read only while the text is written, so setCodeBytes, if used, must come before toCMapText.
 */
package org.zallero.converter.font;

import java.util.Map;
import java.util.TreeMap;

/**
 * 累积 code → Unicode 映射并输出 ToUnicode CMap 程序（纯 ASCII）。
 */
public final class ToUnicodeCMap {

    /** 每个 beginbfchar 块的最多条目数（PDF 规定不超过 100）。 */
    private static final int BLOCK_SIZE = 100;

    private final String name;

    /**
     * Adding the same code again replaces its earlier code points.
     */
    private final Map<Integer, int[]> mappings = new TreeMap<>();

    private int codeBytes = 2;

    /**
     * @param name    CMap 基名（改名后的 PostScript 名或字族名）
     * @param metrics 字体度量，可为 null；CMap 内容不依赖它
     */
    public ToUnicodeCMap(String name, FontMetrics metrics) {
        this.name = name;
    }

    /** 已映射的 code 数。 */
    public int size() {
        return mappings.size();
    }

    public boolean contains(int code) {
        return mappings.containsKey(code);
    }

    /** 把 code（= GID）映射到一组 Unicode 码点。 */
    public void add(int code, int[] codePoints) {
        // Stores a copy, so later changes to the caller's array do not alter the mapping.
        mappings.put(code, codePoints.clone());
    }

    /** code 字节宽度（1 或 2）。 */
    public void setCodeBytes(int n) {
        this.codeBytes = n;
    }

    /** 完整的 CMap 程序文本。 */
    public String toCMapText() {
        String cmapName = cmapName(name) + "-UTF16";
        // With 2 code bytes the format is %04X and the code space is <0000> <FFFF>; with 1 byte it
        // is %02X and <00> <FF>.
        String digits = "%0" + (codeBytes * 2) + "X";
        StringBuilder sb = new StringBuilder();
        sb.append("/CIDInit /ProcSet findresource begin\n")
                .append("12 dict begin\n")
                .append("begincmap\n")
                .append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
                .append("/CMapName /").append(cmapName).append(" def\n")
                .append("/CMapType 2 def\n")
                .append("1 begincodespacerange\n")
                .append('<').append(String.format(digits, 0)).append("> <")
                .append(String.format(digits, (1 << (8 * codeBytes)) - 1)).append(">\n")
                .append("endcodespacerange\n");
        int count = 0;
        for (Map.Entry<Integer, int[]> e : mappings.entrySet()) {
            if (count % BLOCK_SIZE == 0) {
                if (count > 0) {
                    sb.append("endbfchar\n");
                }
                // Each block header states its own entry count: 250 mappings give blocks of 100,
                // 100 and 50.
                sb.append(Math.min(BLOCK_SIZE, mappings.size() - count)).append(" beginbfchar\n");
            }
            sb.append('<').append(String.format(digits, e.getKey())).append("> <");
            // Code points are turned into UTF-16 units, so a character outside the BMP is written
            // as a surrogate pair of two 4-digit groups.
            for (char c : new String(e.getValue(), 0, e.getValue().length).toCharArray()) {
                sb.append(String.format("%04X", (int) c));
            }
            sb.append(">\n");
            count++;
        }
        // With no mappings, no bfchar block is written at all.
        if (count > 0) {
            sb.append("endbfchar\n");
        }
        sb.append("endcmap\n")
                .append("CMapName currentdict /CMap defineresource pop\n")
                .append("end\n")
                .append("end\n");
        return sb.toString();
    }

    /** CMap 名只用 ASCII：不可直接写入 PDF 名字的字符换成其 4 位十六进制码。 */
    private static String cmapName(String name) {
        if (name == null || name.isEmpty()) {
            return "Font";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c > 0x20 && c < 0x7F && "()<>[]{}/%#".indexOf(c) < 0) {
                // Any other character is written as 4 hex digits, so "A B" becomes "A0020B".
                sb.append(c);
            } else {
                sb.append(String.format("%04X", (int) c));
            }
        }
        return sb.toString();
    }
}
