/*
 * Turns PDFBox fonts into OFD font resources. Each PDFont is resolved to font-program bytes,
 * either the embedded FontFile2/FontFile3/FontFile stream or a file matched in the configured font
 * directory, then normalized to one OpenType face and registered as a CT_Font. Two caches share
 * entries: byFont is keyed by font identity and byKey by a content fingerprint, so fonts with
 * identical bytes share one resource, one glyph set and one output file, and byName lets name
 * lookups reach the same resource. Callers register fonts and record used glyphs while drawing,
 * then call flush or close once to write the files, subsetting where it pays off. Warnings are
 * counted by key and summarized at flush.
 */
package org.zallero.converter.pdf.textobj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSInputStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.text.font.CT_Font;
import org.zallero.core.text.font.Charset;
import org.zallero.graphics2d.OFDGraphicsDocument;
import org.zallero.pkg.container.ResDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 字体资源登记表。
 *
 * <ul>
 *   <li>嵌入字体读取：按 FontFile2->FontFile3->FontFile 读取 PDF 内嵌字体程序；</li>
 *   <li>字节去重：相同字体字节只登记并写出一个文件；</li>
 *   <li>失败不抛出：字体问题降级并告警，继续转换；</li>
 *   <li>系统字体匹配：无可用嵌入字体时按字体名/家族名/粗斜体在 fontDir 中匹配；</li>
 *   <li>子集化：按开关及收益判断对含 glyf/loca 的字体写出子集，失败回退整字体；</li>
 *   <li>正式字体资源：登记 {@code ofd:Font}（fontName/familyName/charset/bold/italic/serif/fixedWidth）；</li>
 *   <li>告警聚合：整次转换相同非致命问题只打印一次，避免日志刷屏。</li>
 * </ul>
 */
public final class PdfFontRegistry implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(PdfFontRegistry.class);

    /**
     * 子集化候选阈值：字体总字形数超过已用字形数的该倍数时，认为有子集化收益。
     */
    private static final int SUBSET_GLYPH_RATIO = 4;

    /**
     * Raw font size, 524,288 bytes, above which isWorthSubsetting treats a font as large enough to
     * subset even when few of its glyphs sit unused.
     */
    private static final int SUBSET_MIN_SIZE = 512 * 1024;

    /**
     * 写出字体时提示体积过大的阈值。
     */
    private static final int LARGE_FONT_WARN_BYTES = 20 * 1024 * 1024;

    /**
     * 系统字体目录递归扫描深度。
     */
    private static final int FONT_DIR_SCAN_DEPTH = 4;

    /** 同一次转换中聚合告警的最大唯一类目，防止异常 PDF 下日志膨胀。 */
    private static final int MAX_WARNING_KEYS = 64;

    /** 扫描系统字体目录时识别的字体文件后缀。 */
    private static final String[] FONT_SUFFIXES = {".ttf", ".otf", ".ttc", ".otc"};

    /**
     * Target document: its resMgr registers each CT_Font, and its docDir receives the font files
     * written at flush.
     */
    private final OFDGraphicsDocument doc;
    /**
     * Read at two points: in prepare, where it becomes the "subset"/"raw" part of the dedupe key,
     * and in decideFontData at flush. The same bytes registered under different settings therefore
     * get separate entries.
     */
    private volatile boolean subsetFont = false;
    /**
     * Null turns off system-font matching. resolve only consults it when system fallback is
     * allowed.
     */
    private volatile Path fontDir;

    /** PDFont 实例级缓存，快速命中当前 PDF 内已解析过的字体。 */
    private final Map<String, Registered> byFont = new ConcurrentHashMap<>();

    /** 内容级缓存（字节指纹#face 索引#子集化模式）。 */
    private final Map<String, Registered> byKey = new ConcurrentHashMap<>();

    /** 已登记字体按名称的反向索引，供注释从 /DR 资源引用已登记字体。 */
    private final Map<String, ST_ID> byName = new ConcurrentHashMap<>();

    /** 没有产出可用字体资源、回退为路径绘制的 base font 名称，供转换结束统一告警。 */
    private final Set<String> fallbackFonts = Collections.synchronizedSet(new LinkedHashSet<>());

    /** 聚合简单告警，避免同类字体问题重复刷屏。 */
    private final Map<String, Integer> warnings = new LinkedHashMap<>();

    /**
     * Set on the first flush so that later flush or close calls return at once; files are written
     * a single time.
     */
    private boolean flushed = false;
    /**
     * Built lazily by systemFontIndex(). It maps a normalized name to its candidate files and is
     * reset to null whenever the font directory changes.
     */
    private Map<String, List<FontEntry>> systemFontIndex;

    /**
     * A null document is rejected up front because every registration and every file write goes
     * through it.
     */
    public PdfFontRegistry(OFDGraphicsDocument doc) {
        if (doc == null) {
            throw new IllegalArgumentException("OFD 图形文档（doc）不能为空");
        }
        this.doc = doc;
    }

    /**
     * Affects fonts registered after the call, through the dedupe key, and the subset decision
     * made at flush.
     */
    public void setSubsetFont(boolean subsetFont) {
        this.subsetFont = subsetFont;
    }

    /**
     * 返回子集化开关（供内部阶段日志）。
     *
     * @return 是否开启字体子集化
     */
    public boolean isSubsetMode() {
        return subsetFont;
    }

    /** 设置系统字体回退目录，为空表示关闭系统字体匹配。 */
    public void setFontDir(Path fontDir) {
        this.fontDir = fontDir;
        // Dropping the cached index makes the next system match rescan the new directory instead
        // of reusing the index of the old one.
        this.systemFontIndex = null;
    }

    /**
     * 字体来源分类。
     *
     * <p>用于诊断转换后的文字究竟使用了哪类字体，判断是嵌入原样、系统替换还是路径兜底。</p>
     */
    public enum FontSourceType {
        /** PDF 内嵌字体程序，原样写入 resources。 */
        EMBEDDED_VERBATIM("embedded-verbatim"),
        /** TTC 字库，抽出指定 face。 */
        TTC_EXTRACTED("ttc-extracted"),
        /** PDF 未内嵌可用字体，从 fontDir 系统字体匹配。 */
        SYSTEM_MATCHED("system-matched"),
        /** 既无嵌入字体也无可匹配系统字体，文字按路径绘制（无 ofd:Font 资源）。 */
        PATH_FALLBACK("path-fallback");

        private final String label;

        FontSourceType(String label) {
            this.label = label;
        }

        /** 诊断日志使用的稳定短标签。 */
        public String getLabel() {
            return label;
        }
    }

    /**
     * 单个已登记内容字体的来源摘要。
     */
    public static final class FontSourceInfo {
        /**
         * -1 when the entry holds no resource id; see getFontSources.
         */
        public final long fontResId;
        public final String fontName;
        public final FontSourceType source;
        /** 写入 OFD 包的字节数；尚未写出时为原始字节数。 */
        public final long fontBytes;
        public final boolean subset;
        /**
         * ".ttf" for a subset font, otherwise the suffix of the registered raw bytes.
         */
        public final String fileFormat;

        FontSourceInfo(long fontResId, String fontName, FontSourceType source, long fontBytes,
                       boolean subset, String fileFormat) {
            this.fontResId = fontResId;
            this.fontName = fontName;
            this.source = source;
            this.fontBytes = fontBytes;
            this.subset = subset;
            this.fileFormat = fileFormat;
        }

        @Override
        public String toString() {
            // Example output: "Foo [embedded-verbatim] 40960B (subset) .ttf".
            return fontName + " [" + source.getLabel() + "] " + fontBytes + "B"
                    + (subset ? " (subset)" : "") + " " + fileFormat;
        }
    }

    /**
     * 返回当前已登记字体的来源摘要。
     *
     * <p>该列表只反映调用 {@link #registerFont(PDFont)} 或
     * {@link #registerAnnotationFont} 后已登记的字体；路径绘制的字体见 {@link #getFallbackFonts()}。</p>
     *
     * @return 字体来源摘要列表
     */
    public synchronized List<FontSourceInfo> getFontSources() {
        // Iterates byKey, so an entry shared by several PDFont objects is listed once.
        // Placeholders for fonts that failed to resolve live only in byFont and are not listed.
        List<FontSourceInfo> out = new ArrayList<>();
        for (Registered reg : byKey.values()) {
            long resId = reg.resId == null ? -1L : reg.resId.getId().longValue();
            // writtenBytes stays 0 until flush writes the file, so a call before flush reports the
            // raw normalized size. After flush it reports the size actually written, which may be
            // the subset.
            long bytes = reg.writtenBytes > 0 ? reg.writtenBytes : reg.rawData.length;
            out.add(new FontSourceInfo(resId, reg.postScriptName, sourceTypeOf(reg),
                    bytes, reg.subset, reg.subset ? ".ttf" : reg.rawSuffix));
        }
        return out;
    }

    /**
     * 登记一个没有产出可用字体资源、将按路径绘制的 base font。转换结束会统一汇总告警。
     *
     * @param name 字体名称
     */
    private void recordFallback(String name) {
        // Strips the subset prefix so that "ABCDEF+Foo" and "GHIJKL+Foo" are recorded as the
        // single name "Foo".
        fallbackFonts.add(stripSubsetPrefix(name));
    }

    /**
     * 返回没有产出可用字体资源（路径绘制）的 base font 名称，供转换结束汇总告警。
     *
     * @return 去重后的 base font 名称集合
     */
    public List<String> getFallbackFonts() {
        // Returns a copy in first-recorded order; changes to the list do not reach the registry.
        return new ArrayList<>(fallbackFonts);
    }

    private static FontSourceType sourceTypeOf(Registered reg) {
        // Maps the internal Source to the public enum value of the same name; the default branch
        // folds anything else into EMBEDDED_VERBATIM.
        switch (reg.source) {
            case TTC_EXTRACTED:
                return FontSourceType.TTC_EXTRACTED;
            case SYSTEM_MATCHED:
                return FontSourceType.SYSTEM_MATCHED;
            case PATH_FALLBACK:
                return FontSourceType.PATH_FALLBACK;
            case EMBEDDED_VERBATIM:
            default:
                return FontSourceType.EMBEDDED_VERBATIM;
        }
    }

    /** 为注释登记字体资源，允许回退到系统字体。 */
    public ST_ID registerAnnotationFont(PDFont font) {
        // With a null set, no system-font glyphs are added for the annotation text.
        return registerAnnotationFont(font, null);
    }

    /**
     * 为注释登记字体资源，允许回退到系统字体。
     *
     * @param font          PDFont
     * @param usedUnicodes 注释文字中实际出现的 Unicode，用于将系统字体的 GID 加入保留集；
     *                     null 表示不新增系统字体子集依据
     */
    public ST_ID registerAnnotationFont(PDFont font, Set<Integer> usedUnicodes) {
        if (font == null) return null;
        final String identity = identityOf(font);
        // A placeholder (null dedupeKey) may come from registerFont(), which never tried system
        // fonts, so with a font directory set it is resolved again here.
        Registered reg = byFont.get(identity);
        // Lock-free fast path. A real entry, or a placeholder while no font directory is set, is
        // final and returned as it stands.
        if (reg != null && (reg.dedupeKey != null || fontDir == null)) {
            addSystemMatchedGlyphs(reg, usedUnicodes);
            return reg.resId;
        }
        // Checks again under the lock, because another thread may have registered this font
        // between the first lookup and acquiring the lock.
        synchronized (this) {
            reg = byFont.get(identity);
            if (reg != null && (reg.dedupeKey != null || fontDir == null)) {
                addSystemMatchedGlyphs(reg, usedUnicodes);
                return reg.resId;
            }
            // A null result is cached as a placeholder whose resId is null, so later calls for
            // this font return null without resolving again while no font directory is set.
            reg = resolve(font, true);
            if (reg == null) {
                byFont.put(identity, new Registered(null));
                return null;
            }
            // Another PDFont with the same normalized bytes, face and mode may already own an
            // entry. If so, that entry is shared and nothing new is registered.
            Registered exist = byKey.get(reg.dedupeKey);
            if (exist != null) {
                // 相同字节的字体已登记，直接复用，避免重复写出。
                addSystemMatchedGlyphs(exist, usedUnicodes);
                byFont.put(identity, exist);
                return exist.resId;
            }
            // Adds the annotation's code points before the resource is built, so a system-matched
            // font's glyph set includes them when flush decides whether to subset.
            addSystemMatchedGlyphs(reg, usedUnicodes);
            // The CT_Font is registered without a FontFile; writeFontFile sets that reference
            // after the bytes are written at flush.
            reg.ctFont = buildFontElement(reg);
            reg.resId = doc.resMgr.addRawWithCache(reg.ctFont);
            byKey.put(reg.dedupeKey, reg);
            byFont.put(identity, reg);
            if (reg.resId != null) {
                // First registration wins for a given base name. Later fonts with the same name
                // keep their own ids but are not reachable through findRegisteredByName.
                byName.putIfAbsent(baseFontName(reg.postScriptName), reg.resId);
            }
            return reg.resId;
        }
    }

    private void addSystemMatchedGlyphs(Registered reg, Set<Integer> usedUnicodes) {
        // Only system-matched entries are handled here. Their glyph IDs come from the stored
        // font's own Unicode cmap, so the subset keeps the glyphs the given code points need.
        if (reg == null || reg.source != Source.SYSTEM_MATCHED || usedUnicodes == null
                || usedUnicodes.isEmpty() || reg.rawData == null) {
            return;
        }
        try {
            // Parses the stored bytes again on every call; the parsed font is closed in the
            // finally block.
            TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBuffer(reg.rawData));
            try {
                CmapLookup cmap = ttf.getUnicodeCmapLookup();
                if (cmap == null) return;
                for (Integer cp : usedUnicodes) {
                    // Null and negative code points are skipped.
                    if (cp == null || cp < 0) continue;
                    int gid = cmap.getGlyphId(cp);
                    // Code points that map to glyph 0 are treated as missing; neither the glyph
                    // nor the code point is added.
                    if (gid > 0) {
                        reg.usedGids.add(gid);
                        reg.usedUnicodes.add(cp);
                    }
                }
            } finally {
                ttf.close();
            }
        } catch (IOException | RuntimeException e) {
            // A parse or lookup failure is only logged at debug level. Glyphs added before the
            // failure stay in the sets.
            logger.debug("系统字体 GID 反查失败：{}", e.toString());
        }
    }

    /**
     * 按字体名查找已登记字体资源；供正文和注释解析共用一份写出结果。
     */
    public ST_ID findRegisteredByName(String fontName) {
        // Strips a six-letter subset prefix before the lookup, so "ABCDEF+SimSun" finds the entry
        // registered as "SimSun".
        return fontName == null ? null : byName.get(baseFontName(fontName));
    }

    /**
     * Drops the first seven characters only when the first '+' in the name sits at index 6, after
     * a six-letter subset prefix; any other name, including null mapped to "", is kept as is.
     */
    private static String baseFontName(String fontName) {
        if (fontName == null) return "";
        int plus = fontName.indexOf('+');
        return plus == 6 ? fontName.substring(7) : fontName;
    }

    /**
     * 登记一个字体并返回资源 id；不可用（无嵌入、解析失败）时返回 null，
     * 调用方应回退为路径绘制。同一个 {@link PDFont} 重复登记直接命中缓存。
     *
     * @param font PDFont
     * @return 已登记字体资源 id，或 null
     */
    public ST_ID registerFont(PDFont font) {
        if (font == null) return null;
        final String identity = identityOf(font);
        Registered reg = byFont.get(identity);
        // A cached placeholder returns null here without any new attempt, including when a font
        // directory has been set since.
        if (reg != null) return reg.resId;
        synchronized (this) {
            reg = byFont.get(identity);
            if (reg != null) return reg.resId;
            // Embedded bytes only: fonts that registerFont cannot resolve stay as placeholders
            // until registerAnnotationFont tries system fonts for them.
            reg = resolve(font);
            if (reg == null) {
                // 解析失败也缓存占位，避免同一个字体重复告警或重复扫描。
                byFont.put(identity, new Registered(null));
                return null;
            }
            // Different PDFont objects can carry identical bytes; the dedupe key makes them share
            // one entry, so one resource id, one output file, one glyph set and one subset map.
            Registered exist = byKey.get(reg.dedupeKey);
            if (exist != null) {
                // 相同字节的字体已登记，直接复用，避免重复写出。
                byFont.put(identity, exist);
                return exist.resId;
            }
            // Builds and registers the resource only for a new content key, so each distinct font
            // file yields one CT_Font.
            reg.ctFont = buildFontElement(reg);
            reg.resId = doc.resMgr.addRawWithCache(reg.ctFont);
            byKey.put(reg.dedupeKey, reg);
            byFont.put(identity, reg);
            // resMgr may return no id; then the entry stays in byKey but is skipped at flush and
            // left out of byName.
            if (reg.resId != null) {
                byName.putIfAbsent(baseFontName(reg.postScriptName), reg.resId);
            }
            return reg.resId;
        }
    }

    /**
     * 将 PDF 编码值映射为字形索引（仅 Type0 与 TrueType 字体）。
     *
     * @param font PDF 字体
     * @param code PDF 编码值
     * @return 若字体可映射，返回 glyph index；否则返回负数
     */
    public int glyphId(PDFont font, int code) {
        if (font == null) return -1;
        try {
            // Only Type0 and TrueType fonts map codes to glyph IDs. Every other font type, and any
            // exception thrown during the lookup, yields -1.
            if (font instanceof PDType0Font) {
                return ((PDType0Font) font).codeToGID(code);
            }
            if (font instanceof PDTrueTypeFont) {
                return ((PDTrueTypeFont) font).codeToGID(code);
            }
            return -1;
        } catch (IOException | RuntimeException e) {
            logger.debug("取字形索引失败：code={}，字体={}", code, safeName(font), e);
            return -1;
        }
    }

    /**
     * 记录 PDF 中实际使用的字形和 Unicode，供子集化使用。
     *
     * @param font PDF 字体
     * @param code PDF 编码值
     * @param gid PDF 原字体字形 ID
     * @param unicode 对应 Unicode，无法得到时传 -1
     */
    public void addUsedGlyph(PDFont font, int code, int gid, int unicode) {
        if (font == null) return;
        Registered reg;
        // The lookup and any lazy registration happen under the lock, so concurrent first use of a
        // font resolves it once. registerFont's own lock is reentrant.
        synchronized (this) {
            reg = byFont.get(identityOf(font));
            if (reg == null) {
                // First use registers the font on the spot. If it cannot be resolved, the
                // placeholder stored here makes the check below return.
                registerFont(font);
                reg = byFont.get(identityOf(font));
            }
        }
        // Placeholders have no bytes, so nothing is recorded for them. Glyphs added after flush do
        // not change files that were already written.
        if (reg == null || reg.rawData == null) return;
        // 未取到有效字形时仍记 GID 0，保留默认字形。
        reg.usedGids.add(sanitizeGid(gid));
        if (unicode >= 0) reg.usedUnicodes.add(unicode);
    }

    private static int sanitizeGid(int gid) {
        // Maps a failed lookup, reported as -1, to glyph 0.
        return gid < 0 ? 0 : gid;
    }

    /**
     * 该 PDF 字体是否已按子集写出（此时需经 {@link #subsetGid} 映射字形编号）。
     */
    public boolean isSubset(PDFont font) {
        // The subset flag is only set during flush, so before flush this returns false for every
        // font.
        Registered reg = font == null ? null : byFont.get(identityOf(font));
        return reg != null && reg.subset;
    }

    /**
     * 将 PDF 原字体字形 ID 映射到子集字体字形 ID。
     *
     * @param font PDF 字体
     * @param pdfGid 原字体字形 ID
     * @return 子集字体字形 ID；该字形未进入子集时返回 0
     */
    public int subsetGid(PDFont font, int pdfGid) {
        final Registered reg = font == null ? null : byFont.get(identityOf(font));
        // Unregistered fonts and fonts written whole keep their PDF glyph IDs unchanged.
        if (reg == null) return pdfGid;
        if (reg.subsetOldToNew == null) return pdfGid;
        Integer g = reg.subsetOldToNew.get(pdfGid);
        // If the map holds 35 to 1, pdfGid 35 gives 1. An unmapped pdfGid such as 36 gives 0, the
        // default glyph.
        return g == null ? 0 : g;
    }

    /**
     * 写出已登记字体，并把引用写入 CT_Font。须在 OFD 包关闭前调用。
     */
    public synchronized void flush() {
        if (flushed) return;
        flushed = true;
        // Walks a snapshot of the content entries, so each distinct font file is written once even
        // when many PDFont objects point to it.
        for (Registered reg : new LinkedHashSet<>(byKey.values())) {
            // Placeholders and entries without a resource id get no file.
            if (reg.rawData == null || reg.resId == null) continue;
            try {
                writeFontFile(reg);
            } catch (IOException | RuntimeException e) {
                // 写出失败时回退整字体重试，不影响其他字体继续转换。
                warn("写出字体文件失败|" + reg.fontName, e.getMessage());
                // Retry writes the whole font: the used glyphs are cleared so decideFontData does
                // not subset again, and the subset state is cleared so the file suffix and glyph
                // mapping match the raw bytes again.
                reg.usedGids.clear();
                reg.subset = false;
                reg.subsetOldToNew = null;
                reg.suffix = reg.rawSuffix;
                try {
                    writeFontFile(reg);
                } catch (IOException | RuntimeException e2) {
                    // 最后兜底：去掉字体文件引用。
                    logger.debug("整字体嵌入仍然失败：{}", reg.fontName, e2);
                    // Once both attempts have failed, the FontFile reference is removed, leaving
                    // the registered CT_Font without a font file.
                    reg.ctFont.removeOFDElemByNames("FontFile");
                }
            }
        }
        // Prints the aggregated warning summary after all files, including those from the write
        // attempts above.
        flushWarnings();
    }

    @Override
    public void close() {
        // Lets try-with-resources write the fonts at scope end; repeated calls do nothing because
        // of the flushed flag.
        flush();
    }

    /** 写出单条字体文件，按子集化决策选择字节并回写 OFD 登记。 */
    private void writeFontFile(Registered reg) throws IOException {
        // Must run first: decideFontData sets reg.suffix and the subset state that the file name
        // and the later glyph mapping depend on.
        final byte[] data = decideFontData(reg);
        if (data.length > LARGE_FONT_WARN_BYTES) {
            warn("字体体积超过提示阈值（默认原样嵌入，未子集化）|" + reg.fontName,
                    data.length + " 字节，超过 " + LARGE_FONT_WARN_BYTES + " 字节");
        }
        final ResDir resDir = doc.docDir.obtainRes();
        // The file name is the font name plus the current suffix, for example "Foo-" followed by
        // eight hex digits and ".ttf" when the font was subset.
        final ST_Loc loc = resDir.getAbsLoc().cat(reg.fontName + reg.suffix);
        resDir.putFile(reg.fontName + reg.suffix, data);
        reg.writtenBytes = data.length;
        // Set only after putFile succeeds, so a failed write leaves no file reference on the
        // CT_Font.
        reg.ctFont.setFontFile(loc);
        logger.debug("字体 {} 写入 {}，{} 字节{}", reg.fontName, loc, data.length,
                reg.subset ? "（已子集化）" : "（原样嵌入）");
    }

    /**
     * 决定写出哪份字节：有收益且（来自系统字体/TTC 或开启子集化）时返回子集字节，否则原样嵌入。
     *
     * @param reg 已解析注册项
     * @return 待写出的字体字节（可能是子集、TTC 单 face 或原样）
     */
    private byte[] decideFontData(Registered reg) throws IOException {
        // 系统字体与 TTC 抽取的字体不受子集化开关限制，有收益即子集化。
        final boolean systemOrTtcSource = reg.source == Source.SYSTEM_MATCHED
                || reg.source == Source.TTC_EXTRACTED;
        // Because && binds tighter than ||, this equals worth-subsetting AND (system-or-TTC source
        // OR subsetFont on). Embedded fonts are subset only when the switch is on.
        final boolean subsetRequested = systemOrTtcSource && isWorthSubsetting(reg)
                || (subsetFont && isWorthSubsetting(reg));
        if (subsetRequested) {
            final byte[] subset = trySubset(reg);
            if (subset != null) return subset;
        }
        // Resets any subset state left from an earlier attempt so the suffix and glyph map match
        // the raw bytes returned.
        reg.subset = false;
        reg.subsetOldToNew = null;
        reg.suffix = reg.rawSuffix;
        return reg.rawData;
    }

    /** 尝试子集化；失败返回 null 由调用方回退整字体。 */
    private byte[] trySubset(Registered reg) {
        try {
            // The subset is built from the recorded glyph IDs and code points.
            final FontSubsetTool.Result result = FontSubsetTool.subset(
                    reg.rawData, reg.usedGids, reg.usedUnicodes);
            // The subset state is set only after subset() returns, so a failure leaves the entry
            // in its whole-font state for decideFontData to return raw bytes.
            reg.subset = true;
            reg.subsetOldToNew = result.oldToNew;
            // 子集输出写为 .ttf。
            reg.suffix = ".ttf";
            return result.data;
        } catch (IOException | RuntimeException e) {
            warn("子集化失败，回退整字体嵌入|" + reg.fontName, e.getMessage());
            return null;
        }
    }

    /**
     * 子集化是否有收益：仅限含 glyf/loca 表且已记录使用字形的字体。
     */
    private boolean isWorthSubsetting(Registered reg) {
        // Requires recorded glyphs and both glyf and loca tables. A bare CFF wrapped as OpenType
        // has no glyf table and is therefore never subset here.
        if (reg.rawData == null || reg.usedGids.isEmpty()) return false;
        if (!FontFileFormat.hasTable(reg.rawData, 0, "glyf")
                || !FontFileFormat.hasTable(reg.rawData, 0, "loca")) return false;
        // 过大字体值得裁剪；即使未超过体积阈值，字形大量闲置时也值得裁剪。
        final boolean large = reg.rawData.length > SUBSET_MIN_SIZE;
        // One extra slot is counted on top of the recorded glyph IDs.
        final int used = reg.usedGids.size() + 1;
        // A glyph count of 0 or less means the count is unknown; size alone then decides.
        if (reg.numGlyphs <= 0) return large;
        if (reg.numGlyphs <= used) return false;
        // Example: 1000 glyphs with 100 used gives used 101, and 1000 > 404, so the font is
        // sparse. With 300 glyphs it is not sparse and is subset only if large.
        final boolean sparse = reg.numGlyphs > used * SUBSET_GLYPH_RATIO;
        return large || sparse;
    }

    /**
     * 解析 PDFont 的嵌入字体程序，不回退到系统字体。
     *
     * @return 解析出的字体描述；无可用嵌入字体时为 null
     */
    private Registered resolve(PDFont font) {
        return resolve(font, false);
    }

    /**
     * 解析 PDFont；当 PDF 未包含可用字体程序时，按开关匹配系统字体。
     *
     * @param allowSystemFallback 是否允许回退到系统字体
     */
    Registered resolve(PDFont font, boolean allowSystemFallback) {
        final String name = safeName(font);
        final PDFontDescriptor pdDescriptor = font.getFontDescriptor();
        // For a Type0 font the program hangs off the descendant CIDFont, so that font's descriptor
        // is read instead of the top-level one.
        final PDCIDFont fontProgramOwner = font instanceof PDType0Font
                ? ((PDType0Font) font).getDescendantFont() : null;
        byte[] data = readEmbeddedProgram(font, fontProgramOwner, name);
        Source source = Source.EMBEDDED_VERBATIM;
        boolean systemMatched = false;
        int ttcIndex = 0;
        // 内嵌程序可能缺少 cmap 或字形表；这类字体按"不可用"处理。
        final boolean embeddedIncomplete = data != null && !isFontComplete(data);
        if (embeddedIncomplete) {
            warn("内嵌字体缺少必要表结构|" + name, "缺少 cmap 等表，按字体不可用处理");
            data = null;
        }
        if (data == null) {
            // System matching needs both the caller's permission and a configured font directory.
            final boolean systemMatchAllowed = allowSystemFallback && fontDir != null;
            final Path systemFont = systemMatchAllowed ? matchSystemFont(font) : null;
            if (systemFont == null) {
                warn("没有可嵌入字体且系统字体未匹配|" + name,
                        Source.PATH_FALLBACK.getLabel() + "：回退路径绘制");
                // A font that ends up with no bytes is recorded for the fallback summary and
                // returns null, which callers treat as drawing the text as paths.
                recordFallback(name);
                return null;
            }
            try {
                data = Files.readAllBytes(systemFont);
            } catch (IOException e) {
                warn("读取系统字体失败|" + name, e.getMessage());
                return null;
            }
            systemMatched = true;
            source = Source.SYSTEM_MATCHED;
            // A "#N" in the matched file name picks the face to extract when the file is a
            // collection.
            ttcIndex = ttcIndexOf(systemFont.getFileName().toString());
            warn("使用系统字体匹配替代不可用的内嵌字体|" + name, systemFont.toString());
        }
        try {
            // prepare throws for Type1 or non-OpenType data; the catch below turns that into a
            // warning and a null result.
            final Registered reg = prepare(name, data, ttcIndex, pdDescriptor, source);
            // 系统字体的字形数至少按 1 计。
            if (systemMatched) {
                reg.numGlyphs = Math.max(reg.numGlyphs, 1);
            }
            return reg;
        } catch (IOException | RuntimeException e) {
            warn("字体程序无法解析|" + name, Source.PATH_FALLBACK.getLabel() + "：" + e.getMessage());
            return null;
        }
    }

    /**
     * 嵌入字体结构是否完整：至少有 cmap 和字形表（TrueType glyf / CFF），缺表说明被裁剪，
     * 拿去直接嵌入会让文字全无字形。CFF（OTTO）的 loca 不存在属正常，故看 CFF 表。
     */
    static boolean isFontComplete(byte[] raw) {
        // Fewer than 12 bytes cannot hold an sfnt header with its table count.
        if (raw == null || raw.length < 12) return false;
        // A bare CFF header, bytes 1, 0, 4, is accepted without any table check.
        if (raw.length >= 4
                && (raw[0] & 0xff) == 1 && (raw[1] & 0xff) == 0 && (raw[2] & 0xff) == 4) {
            return true; // 裸 CFF 头（major 1、minor 0、hdrSize 4）。
        }
        final int sfntVersion = ((raw[0] & 0xff) << 24) | ((raw[1] & 0xff) << 16)
                | ((raw[2] & 0xff) << 8) | (raw[3] & 0xff);
        // Accepts the TrueType version 0x00010000, "OTTO" (0x4F54544F) and "true" (0x74727565).
        // Anything else, including a collection header, is reported as incomplete.
        final boolean acceptedVersion = sfntVersion == 0x00010000
                || sfntVersion == 0x4F54544F
                || sfntVersion == 0x74727565;
        if (!acceptedVersion) return false;
        final int numTables = ((raw[4] & 0xff) << 8) | (raw[5] & 0xff);
        // The table directory, 16 bytes per record after a 12-byte header, must fit in the data:
        // for example, 10 tables need at least 172 bytes.
        if (numTables <= 0 || 12 + numTables * 16 > raw.length) return false;
        boolean hasCmap = false;
        boolean hasOutline = false;
        for (int i = 0; i < numTables; i++) {
            final int off = 12 + i * 16;
            // The first 4 bytes of each record are the table tag, read big-endian.
            final int tag = ((raw[off] & 0xff) << 24) | ((raw[off + 1] & 0xff) << 16)
                    | ((raw[off + 2] & 0xff) << 8) | (raw[off + 3] & 0xff);
            if (tag == 0x636D6170) hasCmap = true;                          // "cmap"
            else if (tag == 0x676C7966 || tag == 0x43464620) hasOutline = true; // "glyf"/"CFF "
        }
        return hasCmap && hasOutline;
    }

    /**
     * 读取嵌入字体全部字节；无嵌入程序返回 null。
     */
    private byte[] readEmbeddedProgram(PDFont font, PDCIDFont fontProgramOwner, String name) {
        final PDFontDescriptor descriptor;
        // Mirrors resolve: a Type0 font's program is read from its descendant font's descriptor.
        if (fontProgramOwner != null) {
            descriptor = fontProgramOwner.getFontDescriptor();
        } else {
            descriptor = font.getFontDescriptor();
        }
        if (descriptor == null) return null;
        PDStream stream = descriptor.getFontFile2();
        // Remembers whether FontFile2 supplied the stream; only then does the stricter 12-byte
        // minimum apply below.
        final boolean trueType = stream != null;
        // Falls through FontFile3 and then FontFile when the preferred stream is absent.
        if (stream == null) stream = descriptor.getFontFile3();
        if (stream == null) stream = descriptor.getFontFile();
        if (stream == null) return null;
        try {
            // 不在此处做格式嗅探，由 prepare() 通过 FontFileFormat.detect 分流。
            final byte[] all = readAll(stream);
            // Data under 4 bytes cannot be identified as any format and is dropped with a warning.
            if (all.length < 4) {
                warn("字体程序损坏|" + name, "长度 " + all.length + " 字节");
                return null;
            }
            if (trueType && all.length < 12) {
                warn("FontFile2 长度不足|" + name, "长度 " + all.length + " 字节");
                return null;
            }
            return all;
        } catch (IOException | RuntimeException e) {
            warn("读取内嵌字体失败|" + name, e.getMessage());
            return null;
        }
    }

    /** 从裸 CFF 字节读字形数。解析失败或计数无效时退化为 1。 */
    private static int readBareCffNumGlyphs(byte[] cffData) {
        try {
            // The parser finds the CharStrings INDEX through the Top DICT's CharStrings offset, so
            // the count holds wherever that INDEX sits. Counts of 0, and any parse failure, fall
            // back to 1 so later code never sees zero glyphs.
            final int count = new CFFParser().parse(new RandomAccessReadBuffer(cffData))
                    .get(0).getNumCharStrings();
            return count > 0 ? count : 1;
        } catch (IOException | RuntimeException e) {
            logger.debug("读取裸 CFF 字形数失败", e);
            return 1;
        }
    }

    /**
     * 从裸 CFF 解析可供 cmap 使用的字形名；当前不解析，始终返回 null。
     *
     * @param cffData            裸 CFF 字节
     * @param numGlyphs          字形数
     * @param pdDescriptor       PDFBox font descriptor
     * @return 与 GID 对齐的字形名数组，或 null
     */
    private static String[] readBareCffGlyphNames(byte[] cffData, int numGlyphs,
                                                  PDFontDescriptor pdDescriptor) {
        return null;
    }

    /**
     * 归一字节并构造 {@link Registered}：TTC 抽取单 face，裸 CFF 包装为 OpenType。
     */
    private Registered prepare(String name, byte[] data, int ttcIndex,
                               PDFontDescriptor pdDescriptor, Source source) throws IOException {
        FontFileFormat fmt = FontFileFormat.detect(data);
        // Type1 programs are rejected with an exception, which resolve turns into a warning and a
        // null result.
        if (fmt == FontFileFormat.Type1) {
            throw new IOException("Type1（PFB）不是 OpenType，不能作为 OFD 字体文件");
        }
        byte[] sfnt = data;
        int faceIndex = 0;
        // A collection is reduced to the one face at ttcIndex and detected again. The source
        // becomes TTC_EXTRACTED even for a system-matched file.
        if (fmt == FontFileFormat.Collection) {
            faceIndex = ttcIndex;
            sfnt = FontFileFormat.toSfnt(data, faceIndex);
            fmt = FontFileFormat.detect(sfnt);
            source = Source.TTC_EXTRACTED;
        }
        if (CffFontData.isBareCff(sfnt)) {
            final int ngCff = readBareCffNumGlyphs(sfnt);
            final String[] cffGlyphNames = readBareCffGlyphNames(
                    sfnt, ngCff, pdDescriptor);
            // Wraps the bare CFF in an OpenType container. Math.max keeps the glyph count and the
            // zero-filled array at least 1.
            sfnt = CffFontData.wrap(sfnt, Math.max(1, ngCff), new int[Math.max(1, ngCff)], null, name,
                    cffGlyphNames);
            fmt = FontFileFormat.OpenTypeCff;
            logger.debug("裸 CFF 已包装为 OpenType：{} 个字形、{} 个可合成 cmap 的字形名",
                    ngCff, cffGlyphNames == null ? 0 : cffGlyphNames.length);
        }
        if (!fmt.isOpenType()) {
            throw new IOException("字体格式 " + fmt + " 不是 OpenType，不能作为 OFD 字体文件");
        }
        // The PostScript name is read from the normalized bytes, after any extraction or wrapping.
        final String postScriptName = postScriptNameOf(sfnt, name);
        final String sha = sha256(sfnt);
        // Example key: 64 hex digits, then "#0#raw" for face 0 with subsetting off. The same face
        // bytes under the same mode always produce the same key.
        final Registered reg = new Registered(sha + "#" + faceIndex + "#" + (subsetFont ? "subset" : "raw"));
        reg.rawData = sfnt;
        reg.rawSuffix = fmt.getSuffix();
        reg.suffix = reg.rawSuffix;
        // 字体文件名 = PostScript 名称 + 8 位十六进制指纹，保证文件唯一。
        reg.fontName = postScriptName + "-" + sha.substring(0, 8);
        reg.postScriptName = postScriptName;
        reg.familyName = fontFamilyOf(pdDescriptor, postScriptName);
        reg.bold = isBold(pdDescriptor, postScriptName);
        reg.italic = isItalic(pdDescriptor, postScriptName);
        reg.serif = isSerif(pdDescriptor);
        reg.fixedWidth = isFixedWidth(pdDescriptor);
        // 0 when the glyph count cannot be read; isWorthSubsetting treats that as unknown.
        reg.numGlyphs = readNumGlyphs(sfnt);
        reg.source = source;
        logger.debug("字体 {} 来源 {}，{} 字节，{} 个字形",
                postScriptName, source.getLabel(), sfnt.length, reg.numGlyphs);
        return reg;
    }

    /**
     * 构造正式 OFD 字体资源 {@code ofd:Font}。字体文件引用稍后指向实际写出的文件，
     * 因此登记资源先不设 FontFile。
     *
     * @param reg 已解析的字体
     * @return OFD 字体资源元素
     */
    private static CT_Font buildFontElement(Registered reg) {
        return new CT_Font()
                .setFontName(reg.postScriptName)
                .setFamilyName(reg.familyName)
                .setCharset(Charset.unicode)
                .setBold(reg.bold)
                .setItalic(reg.italic)
                .setSerif(reg.serif)
                .setFixedWidth(reg.fixedWidth);
    }

    /**
     * 完整读取解码后的字体流字节。
     */
    private static byte[] readAll(PDStream stream) throws IOException {
        // The stream is opened through PDStream, which decodes its filters. It is copied in 8 KiB
        // chunks until read returns -1.
        try (COSInputStream in = stream.createInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * 在 fontDir 中查找与 PDF 字体名匹配的系统字体文件。
     *
     * <p>依次按字体名、描述符字体名、家族名查找；同名时按 PDF 字体的粗体/斜体标志筛选。</p>
     *
     * @return 匹配的字体文件，未命中或未配置 fontDir 时 null
     */
    private Path matchSystemFont(PDFont font) {
        if (fontDir == null) return null;
        final PDFontDescriptor descriptor = font.getFontDescriptor();
        // Insertion order sets the lookup priority: the font name first, then the descriptor's
        // font name, then the family. Duplicate keys are dropped.
        final Set<String> keys = new LinkedHashSet<>();
        collectKey(keys, font.getName());
        if (descriptor != null) {
            collectKey(keys, descriptor.getFontName());
            collectKey(keys, descriptor.getFontFamily());
        }
        if (keys.isEmpty()) return null;
        // Bold and italic come from the descriptor flags or, failing those, from words in the font
        // name.
        final boolean wantBold = isBold(descriptor, font.getName());
        final boolean wantItalic = isItalic(descriptor, font.getName());
        final Map<String, List<FontEntry>> index = systemFontIndex();
        // The first key with any style-matched candidate wins; keys with no entries or no style
        // match are passed over.
        for (String key : keys) {
            List<FontEntry> entries = index.get(key);
            if (entries == null) continue;
            final List<FontEntry> styleMatched = filterByStyle(entries, wantBold, wantItalic);
            if (!styleMatched.isEmpty()) return styleMatched.get(0).path;
        }
        return null;
    }

    private static List<FontEntry> filterByStyle(List<FontEntry> entries,
                                                 boolean wantBold, boolean wantItalic) {
        final List<FontEntry> out = new ArrayList<>();
        for (FontEntry fe : entries) {
            // An entry indexed by file name or PostScript name is returned alone as soon as it is
            // met, whatever its bold and italic values.
            if (fe.styleMatched) {
                return Collections.singletonList(fe);
            }
            // Family-name entries must match both wanted flags. For example, with Regular and Bold
            // files under family "arial", wanting bold keeps only the Bold file.
            if (fe.bold == wantBold && fe.italic == wantItalic) out.add(fe);
        }
        return out;
    }

    private static void collectKey(Set<String> keys, String name) {
        if (name == null || name.trim().isEmpty()) return;
        // Example: " ABCDEF+Times New Roman " becomes "Times New Roman" and then the key
        // "timesnewroman".
        final String key = stripSubsetPrefix(name.trim());
        final String normalKey = normalizeName(key);
        if (!normalKey.isEmpty()) keys.add(normalKey);
    }

    private static String normalizeName(String key) {
        return key.replace(" ", "").toLowerCase();
    }

    /**
     * Synchronized and built once per directory setting; setFontDir clears it to force a rebuild.
     */
    private synchronized Map<String, List<FontEntry>> systemFontIndex() {
        if (systemFontIndex != null) return systemFontIndex;
        final Map<String, List<FontEntry>> index = new HashMap<>();
        final List<Path> dirs = new ArrayList<>();
        if (fontDir != null) dirs.add(fontDir);
        for (Path dir : dirs) {
            // A missing or non-directory path yields an empty index. That empty index is cached
            // until the directory setting changes.
            if (dir == null || !Files.isDirectory(dir)) continue;
            // Descends at most four levels below the font directory.
            try (Stream<Path> stream = Files.walk(dir, FONT_DIR_SCAN_DEPTH)) {
                final List<Path> files = new ArrayList<>();
                stream.filter(Files::isRegularFile)
                        .filter(PdfFontRegistry::hasFontSuffix)
                        .forEach(files::add);
                // 排序保证同名字体命中稳定。
                files.sort(Comparator.comparing(Path::toString));
                for (Path file : files) {
                    indexFontFile(index, file);
                }
            } catch (IOException | RuntimeException e) {
                logger.debug("扫描字体目录失败：{}", dir, e);
            }
        }
        // The finished index is read-only for later lookups.
        systemFontIndex = Collections.unmodifiableMap(index);
        logger.debug("系统字体索引共 {} 个名称、目录 {}", index.size(), dirs);
        return systemFontIndex;
    }

    /** 把一个字体文件登记到索引（按文件名 / PS 名 / 家族名三个键）。 */
    private static void indexFontFile(Map<String, List<FontEntry>> index, Path file) {
        final String fileName = file.getFileName().toString();
        final int dot = fileName.lastIndexOf('.');
        // Example: "SimSun#1.ttc" gives baseName "SimSun#1" and nameNoIndex "SimSun".
        final String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
        // 剥掉 #N face 索引部分。
        final int hash = baseName.lastIndexOf('#');
        final String nameNoIndex = hash > 0 ? baseName.substring(0, hash) : baseName;
        // Defaults used when the file cannot be parsed: the PostScript name is the whole file
        // name, extension included, and the family is the name without its index.
        String psName = fileName;
        String family = nameNoIndex;
        boolean bold = false;
        boolean italic = false;
        try (InputStream in = Files.newInputStream(file)) {
            TrueTypeFont ttf = new TTFParser().parseEmbedded(in);
            try {
                if (ttf.getNaming() != null) {
                    final String targetPsName = ttf.getNaming().getPostScriptName();
                    final String targetFamily = ttf.getNaming().getFontFamily();
                    final String targetSubFamily = ttf.getNaming().getFontSubFamily();
                    if (targetPsName != null) psName = targetPsName;
                    if (targetFamily != null) family = targetFamily;
                    // Bold comes from the style name, which also counts Semibold and Medium, or
                    // from the PostScript name; italic likewise.
                    bold = containsAny(targetSubFamily, "Bold", "Semibold", "Black", "Heavy", "Medium")
                            || containsAny(targetPsName, "Bold", "Black", "Heavy");
                    italic = containsAny(targetSubFamily, "Italic", "Oblique")
                            || containsAny(targetPsName, "Italic", "Oblique");
                }
            } finally {
                ttf.close();
            }
        } catch (IOException | RuntimeException e) {
            // 文件不是可解析的字体时，按文件名推断粗斜体。
            logger.debug("字体解析失败，按文件名推断风格：{}", file, e);
            // Fallback style guesses read only the file name.
            bold = containsAny(fileName, "Bold", "Black", "Heavy");
            italic = containsAny(fileName, "Italic", "Oblique");
        }
        boolean styleMatched = true;
        // File-name and PostScript-name keys are marked style-matched, so filterByStyle takes them
        // directly. The family key goes through the bold and italic filter instead.
        addCandidate(index, normalizeName(nameNoIndex), new FontEntry(
                file, bold, italic, psName, styleMatched));
        addCandidate(index, normalizeName(psName), new FontEntry(file, bold, italic, psName, styleMatched));
        addCandidate(index, normalizeName(family), new FontEntry(file, bold, italic, psName, false));
    }

    private static void addCandidate(Map<String, List<FontEntry>> index, String key, FontEntry entry) {
        // Empty keys are not indexed.
        if (key == null || key.isEmpty()) return;
        List<FontEntry> list = index.computeIfAbsent(key, k -> new ArrayList<>(2));
        for (FontEntry existing : list) {
            // A file already listed under this key with the same style-matched mark is not added
            // twice. The same file may still appear once as style-matched and once as a family
            // entry.
            if (existing.path.equals(entry.path) && existing.styleMatched == entry.styleMatched) return;
        }
        list.add(entry);
    }

    private static boolean containsAny(String value, String... tokens) {
        if (value == null) return false;
        // Case-insensitive substring match; a null value matches nothing.
        final String normalized = value.toLowerCase();
        for (String token : tokens) {
            if (normalized.contains(token.toLowerCase())) return true;
        }
        return false;
    }

    private static boolean hasFontSuffix(Path path) {
        // Case-insensitive, so "Foo.TTF" is picked up as well.
        final String name = path.getFileName().toString().toLowerCase();
        for (String suffix : FONT_SUFFIXES) {
            if (name.endsWith(suffix)) return true;
        }
        return false;
    }

    /**
     * 从 {@code "Name#2.ttc"} 中提取 face 索引；无 {@code #N} 返回 0。
     */
    private static int ttcIndexOf(String fileName) {
        final int hash = fileName.lastIndexOf('#');
        // Returns the integer between the last '#' and the extension; "Name#2.ttc" gives 2. A
        // missing or trailing '#', or text that is not an integer, gives 0, and negatives are
        // clamped to 0.
        final int dot = fileName.lastIndexOf('.');
        // When the '.' comes before the '#', as in "a.b#3", the end is the string length and 3 is
        // parsed.
        final int end = dot > hash ? dot : fileName.length();
        if (hash < 0 || hash == end - 1) return 0;
        try {
            return Math.max(0, Integer.parseInt(fileName.substring(hash + 1, end)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int readNumGlyphs(byte[] data) {
        try {
            // Only IOException is caught here. A RuntimeException reaches prepare's caller and is
            // reported there as an unparseable font.
            return SfntTable.read(data).getNumGlyphs();
        } catch (IOException e) {
            logger.debug("读取字形数量失败", e);
            return 0;
        }
    }

    private static String fontFamilyOf(PDFontDescriptor descriptor, String fallback) {
        // Uses the trimmed descriptor family when it is non-blank, otherwise the fallback, which
        // prepare passes as the PostScript name.
        if (descriptor != null && descriptor.getFontFamily() != null
                && !descriptor.getFontFamily().trim().isEmpty()) {
            return descriptor.getFontFamily().trim();
        }
        return fallback;
    }

    private static boolean isBold(PDFontDescriptor descriptor, String fontName) {
        // 0x40000 is the descriptor's ForceBold flag. Without it, names such as "Arial-BoldMT"
        // count as bold by their text.
        if (descriptor != null && (descriptor.getFlags() & 0x4_0000) != 0) return true;
        final String normalizedName = fontName == null ? "" : fontName.toLowerCase();
        return normalizedName.contains("bold")
                || normalizedName.contains("black")
                || normalizedName.contains("heavy");
    }

    private static boolean isItalic(PDFontDescriptor descriptor, String fontName) {
        // 0x40 is the descriptor's Italic flag; without it, "italic" or "oblique" in the name
        // decides.
        if (descriptor != null && (descriptor.getFlags() & 0x40) != 0) return true;
        final String normalizedName = fontName == null ? "" : fontName.toLowerCase();
        return normalizedName.contains("italic")
                || normalizedName.contains("oblique");
    }

    private static boolean isSerif(PDFontDescriptor descriptor) {
        // 0x2 is the descriptor's Serif flag; a null descriptor gives false.
        return descriptor != null && (descriptor.getFlags() & 0x2) != 0;
    }

    private static boolean isFixedWidth(PDFontDescriptor descriptor) {
        // 0x1 is the descriptor's FixedPitch flag; a null descriptor gives false.
        return descriptor != null && (descriptor.getFlags() & 0x1) != 0;
    }

    /** 去除 PDF 子集前缀 {@code ABCDEF+}。 */
    static String stripSubsetPrefix(String fontName) {
        // Needs more than 7 characters with '+' at index 6. "ABCDEF+" alone is kept as is, and
        // null becomes "".
        if (fontName == null || fontName.length() <= 7 || fontName.charAt(6) != '+') {
            return fontName == null ? "" : fontName;
        }
        for (int i = 0; i < 6; i++) {
            final char c = fontName.charAt(i);
            // All six prefix characters must be uppercase A to Z, so "abcdef+Song" is kept whole
            // while "ABCDEF+Song" becomes "Song".
            if (c < 'A' || c > 'Z') return fontName;
        }
        return fontName.substring(7);
    }

    private static String safeFileName(String fontName) {
        final StringBuilder sb = new StringBuilder(fontName.length());
        for (int i = 0; i < fontName.length(); i++) {
            final char c = fontName.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return sb.length() == 0 ? "OFDFont" : sb.toString();
    }

    private static String sha256(byte[] data) {
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Each digest byte becomes two lowercase hex digits, giving 64 characters.
            final byte[] dig = md.digest(data);
            final StringBuilder sb = new StringBuilder(dig.length * 2);
            for (byte b : dig) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JDK 缺少 SHA-256 实现", e);
        }
    }

    private static String identityOf(PDFont font) {
        // Key for byFont, built from the hash code of the font's COS object and the concrete
        // PDFont class name.
        return font.getCOSObject().hashCode() + "@" + font.getClass().getName();
    }

    private static String safeName(PDFont font) {
        // Returns the trimmed name without its subset prefix, or the simple class name, such as
        // "PDType0Font", when the name is blank or cannot be read.
        try {
            final String n = font.getName();
            if (n != null && !n.trim().isEmpty()) return stripSubsetPrefix(n.trim());
        } catch (RuntimeException e) {
            logger.debug("读取字体名失败", e);
        }
        return font.getClass().getSimpleName();
    }

    /**
     * 从字体内部 name 表取 PostScript 名。无法读取时，回退为 PDF {@code BaseFont}。
     */
    private static String postScriptNameOf(byte[] data, String fallbackName) {
        try (InputStream in = new ByteArrayInputStream(data)) {
            // Reads the name table of the normalized bytes. If the name is missing or blank, or
            // parsing fails, the PDF font name is used instead.
            final TrueTypeFont ttf = new TTFParser().parseEmbedded(in);
            try {
                final String postScriptName = ttf.getNaming() == null
                        ? null : ttf.getNaming().getPostScriptName();
                if (postScriptName != null && !postScriptName.trim().isEmpty()) {
                    return sanitizeName(stripSubsetPrefix(postScriptName.trim()));
                }
            } finally {
                ttf.close();
            }
        } catch (IOException | RuntimeException e) {
            logger.debug("读取字体 PostScript 名失败，使用 BaseFont：{}", fallbackName, e);
        }
        return sanitizeName(stripSubsetPrefix(fallbackName));
    }

    private static String sanitizeName(String name) {
        // Null or empty input becomes "OFDFont".
        if (name == null || name.isEmpty()) return "OFDFont";
        final StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char ch = name.charAt(i);
            // Letters and digits are kept in any script, so non-Latin names stay readable; spaces
            // and other symbols turn into '_', for example "Times New Roman" becomes
            // "Times_New_Roman".
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.') {
                sb.append(ch);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    /**
     * Keys take the form "category|name". The first occurrence is logged at once with its detail
     * and repeats only raise the count. After 64 distinct keys, new keys are neither logged nor
     * counted.
     */
    private synchronized void warn(String key, String detail) {
        final Integer count = warnings.get(key);
        if (count != null) {
            warnings.put(key, count + 1);
            return;
        }
        if (warnings.size() >= MAX_WARNING_KEYS) return;
        warnings.put(key, 1);
        logger.warn("[字体] {}：{}", key, detail == null ? "" : detail);
    }

    private synchronized void flushWarnings() {
        if (warnings.isEmpty()) return;
        // The summary line lists each key with its count, for example "key（3 次）", joined in
        // first-seen order.
        final List<String> items = new ArrayList<>(warnings.size());
        for (Map.Entry<String, Integer> e : warnings.entrySet()) {
            items.add(e.getKey() + "（" + e.getValue() + " 次）");
        }
        logger.warn("[字体] 转换结束，共 {} 类字体告警：{}", items.size(), String.join("；", items));
    }

    /** 字节来源（用于日志与来源摘要）。 */
    enum Source {
        /** PDF 内嵌字体程序，原样嵌入。 */
        EMBEDDED_VERBATIM("embedded-verbatim"),
        /** 抽取自 TTC 的单 face。 */
        TTC_EXTRACTED("ttc-extracted"),
        /** 从 fontDir 匹配系统字体。 */
        SYSTEM_MATCHED("system-matched"),
        /** 无可用字体，路径绘制（无 ofd:Font 资源）。 */
        PATH_FALLBACK("path-fallback");

        private final String label;

        Source(String label) {
            this.label = label;
        }

        String getLabel() {
            return label;
        }
    }

    /** 系统字体索引项。 */
    private static final class FontEntry {
        final Path path;
        final boolean bold;
        final boolean italic;
        /** 字体的 PostScript 名（无法读取时为文件名）。 */
        final String postScriptName;
        /** 该项是否按文件名或 PostScript 名登记（而非家族名），命中即直接采用。 */
        final boolean styleMatched;

        /**
         * postScriptName is the PostScript name, or the whole file name when the file could not be
         * parsed.
         */
        FontEntry(Path path, boolean bold, boolean italic, String postScriptName, boolean styleMatched) {
            this.path = path;
            this.bold = bold;
            this.italic = italic;
            this.postScriptName = postScriptName;
            this.styleMatched = styleMatched;
        }
    }

    /** 登记项。 */
    private static final class Registered {
        /**
         * Null only for placeholders cached after resolution failed; real entries carry the
         * content key built in prepare.
         */
        final String dedupeKey;
        /**
         * Normalized single-face OpenType bytes; null on placeholders.
         */
        byte[] rawData;
        long writtenBytes;
        /**
         * rawSuffix is fixed by the detected format. suffix is the current one, ".ttf" after a
         * successful subset and reset to rawSuffix otherwise.
         */
        String rawSuffix;
        String suffix;
        /**
         * Null on placeholders, and on entries the resource manager gave no id; both are skipped
         * at flush.
         */
        ST_ID resId;
        CT_Font ctFont;
        String fontName;
        String postScriptName;
        String familyName;
        boolean bold;
        boolean italic;
        boolean serif;
        boolean fixedWidth;
        /**
         * 0 when the count could not be read; system-matched fonts are raised to at least 1 in
         * resolve.
         */
        int numGlyphs;
        Source source;
        /**
         * Synchronized sets, because addUsedGlyph adds to them after leaving the registry lock.
         */
        final Set<Integer> usedGids = Collections.synchronizedSet(new HashSet<Integer>());
        final Set<Integer> usedUnicodes = Collections.synchronizedSet(new HashSet<Integer>());
        boolean subset;
        /** 子集化成功时：旧字形 ID -> 子集字形 ID（供编码适配）；整字体时为 null。 */
        Map<Integer, Integer> subsetOldToNew;

        Registered(String dedupeKey) {
            this.dedupeKey = dedupeKey;
        }
    }

}
