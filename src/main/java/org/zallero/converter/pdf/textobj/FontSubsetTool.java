package org.zallero.converter.pdf.textobj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字体子集化工具（基于 {@link TTFSubsetter}）：裁剪未使用的字形，降低嵌入字体体积。
 * 仅处理 TrueType 轮廓字体（含 glyf/loca）。
 * <p>
 * 子集化后进一步重建 sfnt 表目录，仅保留 {@link #KEEP_TAGS} 白名单表。
 * <p>
 * 子集字体的 GID 从 0 重新编号，本工具在子集化时采集旧 GID → 新 GID 的映射。
 */
final class FontSubsetTool {

    private static final Logger logger = LoggerFactory.getLogger(FontSubsetTool.class);

    /**
     * 子集字体中保留的表白名单，不在此列表中的表将被删除。
     */
    static final List<String> KEEP_TAGS = Collections.unmodifiableList(Arrays.asList(
            // 字形渲染
            "head", "hhea", "maxp", "hmtx", "loca", "glyf",
            "cmap", "name", "OS/2", "post",
            // TrueType 指令与栅格化相关表
            "cvt ", "fpgm", "prep", "gasp"
    ));

    /**
     * 子集化结果：子集字体字节 + 旧 GID（PDF 原始编码段）→ 新 GID（子集字体）映射。
     */
    static final class Result {
        /** 子集字体字节数据（未做 zlib 压缩） */
        final byte[] data;
        /** PDF 原始 GID → 子集字体 GID */
        final Map<Integer, Integer> oldToNew;
        /** 子集字体中字形总数 */
        final int numGlyphs;

        Result(byte[] data, Map<Integer, Integer> oldToNew, int numGlyphs) {
            this.data = data;
            this.oldToNew = oldToNew;
            this.numGlyphs = numGlyphs;
        }

        /** 将旧 GID 映射为新 GID；不存在（字体不含该字形）时返回 0 */
        int toNewGid(int oldGid) {
            // Unmapped GIDs fall back to 0. That is .notdef in the subset, because GID 0 is always
            // requested and the subset renumbers from 0.
            Integer newGid = oldToNew.get(oldGid);
            return newGid == null ? 0 : newGid;
        }
    }

    private FontSubsetTool() {
    }

    /**
     * 对 TrueType 字体做子集化。除裁剪 glyf/loca 外，还会删除白名单以外的表，
     * 并对结果做一次往返校验。
     *
     * @param fontData   原始 TrueType 字体字节
     * @param usedGids   PDF 中实际引用的字形 ID（旧编码）
     * @param usedUnicodes PDF 中实际使用的 Unicode，额外一并保留
     * @return 子集化结果；字体类型不支持、解析失败或校验失败时抛出 {@link IOException}
     * @throws IOException 子集化失败
     */
    static Result subset(byte[] fontData, Set<Integer> usedGids, Set<Integer> usedUnicodes)
            throws IOException {
        // Twelve bytes is the fixed sfnt offset table. Anything shorter cannot hold a table
        // directory, so the glyf/loca lookup below would have nothing to read.
        if (fontData == null || fontData.length < 12) {
            throw new IOException("字体数据长度不足，无法子集化");
        }
        // This check runs on the raw bytes before parsing. TTFSubsetter only rewrites glyf/loca,
        // so CFF-outline fonts are rejected here rather than yielding a broken subset.
        if (!FontFileFormat.hasTable(fontData, 0L, "glyf") || !FontFileFormat.hasTable(fontData, 0L,
                "loca")) {
            throw new IOException("字体不含 glyf/loca 表（可能为 CFF 轮廓），不支持 TTFSubsetter 子集化");
        }
        // 规整入参：去重、剔除 null 与负值；TreeSet 同时保证遍历顺序确定
        Set<Integer> gids = new TreeSet<>();
        for (Integer gid : (usedGids == null ? Collections.<Integer>emptySet() : usedGids)) {
            if (gid != null && gid >= 0) {
                gids.add(gid);
            }
        }
        Set<Integer> unicodes = new TreeSet<>();
        for (Integer unicode : (usedUnicodes == null ? Collections.<Integer>emptySet()
                : usedUnicodes)) {
            if (unicode != null && unicode >= 0) {
                unicodes.add(unicode);
            }
        }

        // Parsing happens outside the try, so a parse failure throws with nothing to close.
        TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBuffer(fontData));
        byte[] subsetFontData;
        Map<Integer, Integer> oldToNew = new HashMap<>();
        int maxGlyphs;
        Set<Integer> validGids = new TreeSet<>();
        //noinspection TryFinallyCanBeTryWithResources
        try {
            TTFSubsetter subsetter = new TTFSubsetter(ttf);
            // 保留全部文字输出的 Unicode
            for (Integer unicode : unicodes) {
                if (unicode != null && unicode >= 0) {
                    subsetter.add(unicode);
                }
            }
            // .notdef（0）须始终保留
            gids.add(0);
            // 防越界：仅保留原字体 GID 范围内的有效字形
            maxGlyphs = ttf.getNumberOfGlyphs();
            // Only validGids reach the subsetter and the glyph-count check. The set gids keeps the
            // out-of-range entries, and the mapping check later skips them using the same maxGlyphs
            // bound.
            int dropped = 0;
            for (Integer gid : gids) {
                if (gid >= 0 && gid < maxGlyphs) {
                    validGids.add(gid);
                } else {
                    dropped++;
                }
            }
            if (dropped > 0) {
                logger.warn("子集化忽略 {} 个越界 GID（字体共 {} 个字形）", dropped, maxGlyphs);
            }
            subsetter.addGlyphIds(validGids);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            subsetter.writeToStream(out);
            subsetFontData = out.toByteArray();

            for (Map.Entry<Integer, Integer> entry : subsetter.getGIDMap().entrySet()) {
                // key=新 GID, value=旧 GID → 反转
                oldToNew.put(entry.getValue(), entry.getKey());
            }
        } finally {
            // The font is closed in finally so it is released even when subsetting or writing
            // fails.
            ttf.close();
        }

        // 裁剪不在白名单内的表
        subsetFontData = pruneTables(subsetFontData);

        // 嵌入前做一次往返校验，避免将损坏字体写入 OFD
        int newGlyphs = verify(subsetFontData, validGids.size());

        // 校验映射完整性：每个原字体 GID 范围内的使用字形都必须存在于 oldToNew，
        // 此处与上方越界剔除共用同一 maxGlyphs
        for (Integer gid : gids) {
            // Out-of-range GIDs were never sent to the subsetter, so they are exempt here, and
            // toNewGid maps them to 0.
            if (gid < maxGlyphs && !oldToNew.containsKey(gid)) {
                throw new IOException("子集字形映射缺少 PDF 原始 GID " + gid + "（共 "
                        + gids.size() + " 个）");
            }
        }

        logger.debug("字体子集化完成：原始 {} 字节、{} 个使用字形 → 子集 {} 字节、{} 个字形",
                fontData.length, gids.size(), subsetFontData.length, newGlyphs);
        return new Result(subsetFontData, oldToNew, newGlyphs);
    }

    /**
     * 删除表目录中不在 {@link #KEEP_TAGS} 白名单内的表（重建 sfnt）。
     */
    static byte[] pruneTables(byte[] subsetData) throws IOException {
        SfntTable sfnt = SfntTable.read(subsetData);
        // The tag list is copied so removeAll does not touch it. dropTags only feeds the log, and
        // rebuild filters by KEEP_TAGS on its own.
        List<String> dropTags = new ArrayList<>(sfnt.getTags());
        dropTags.removeAll(KEEP_TAGS);
        if (!dropTags.isEmpty()) {
            logger.debug("子集字体删除表 {}（共 {} 张）", dropTags, dropTags.size());
        }
        return SfntTable.rebuild(sfnt, KEEP_TAGS);
    }

    /**
     * 校验子集字节可被再次解析，返回其中字形数量。
     */
    static int verify(byte[] subsetData, int usedGlyphs) throws IOException {
        TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBuffer(subsetData));
        //noinspection TryFinallyCanBeTryWithResources
        try {
            int numGlyphs = ttf.getNumberOfGlyphs();
            if (numGlyphs <= 0) {
                throw new IOException("子集字体 numGlyphs=" + numGlyphs + " 个，校验失败");
            }
            if (numGlyphs < usedGlyphs) {
                throw new IOException("子集字体 numGlyphs=" + numGlyphs + " 个，少于使用字形 "
                        + usedGlyphs + " 个");
            }
            int unitsPerEm = ttf.getUnitsPerEm();
            if (unitsPerEm <= 0) {
                throw new IOException("子集字体 unitsPerEm=" + unitsPerEm + " 个，校验失败");
            }
            // cmap 完好性探针：损坏时在首次访问时抛出
            if (ttf.getCmap() != null && ttf.getUnicodeCmapLookup() != null) {
                // The result is discarded. The call only forces a cmap subtable read, and a
                // missing 'A' is not a failure.
                ttf.getUnicodeCmapLookup().getGlyphId('A');
            }
            logger.debug("子集字体校验通过：{} 个字形、unitsPerEm={}", numGlyphs, unitsPerEm);
            return numGlyphs;
        } finally {
            ttf.close();
        }
    }
}
