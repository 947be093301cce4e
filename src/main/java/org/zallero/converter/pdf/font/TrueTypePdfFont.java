/*
 * Wraps one TrueType font for PDF output. The create factory parses font bytes into metrics, a
 * descriptor, embedded data and a Unicode-to-GID resolver, while withoutFontFile builds a
 * placeholder whose font-derived fields are null. While pages are rendered, resolveGlyphId picks a
 * GID for each character, and glyphAdvancePt and nominalAdvancePt give widths in points.
 * registerUnicode and registerDocumentAdvance collect per-document code-to-Unicode and width
 * tables, which prepareToUnicode or toUnicodeCMap later turn into CMap text. The nested Registry
 * hands out resource names F1, F2, ... and keeps fonts both by name and by the object each was
 * resolved for.
 */
package org.zallero.converter.pdf.font;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zallero.converter.font.EmbeddedFontData;
import org.zallero.converter.font.FontDescriptor;
import org.zallero.converter.font.FontMetrics;
import org.zallero.converter.font.GlyphIndexProvider;
import org.zallero.converter.font.ToUnicodeCMap;
import org.zallero.converter.font.TrueTypeFont;
import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.render.RenderContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TrueType 字体资源。
 *
 * <p>把字体文件数据、度量表、字形索引解析以及文档级 ToUnicode 映射聚合在一起。
 */
public final class TrueTypePdfFont implements PdfFontRef {

    private static final Logger logger = LoggerFactory.getLogger(TrueTypePdfFont.class);

    /** GID 0 —— .notdef。 */
    public static final int NOTDEF_GLYPH = 0;

    /** PDF 资源字典中的资源名（/F1 …）。 */
    private final String resourceName;

    /** 是否为替代字体。 */
    private final boolean substituted;

    /** 原始字族名。 */
    private final String familyName;

    /** 字体描述符；无字体文件时为 null。 */
    private final FontDescriptor descriptor;

    /** 度量表（宽度）；无字体文件时为 null。 */
    private final FontMetrics metrics;

    /** 内嵌字体数据；无字体文件时为 null。 */
    private final EmbeddedFontData embedded;

    /** Unicode → GID 解析（cmap）；无字体文件时为 null。 */
    private final GlyphIndexProvider glyphIndexProvider;

    /** 本文档本字体下使用过的（code → Unicode）映射，用于输出 ToUnicode CMap。 */
    private final ToUnicodeCMap toUnicode;

    /** 字形编码字节宽度，固定为 2。 */
    private int codeByteLength;

    /** 是否已登记过字体对象。 */
    private boolean registered;

    /**
     * A null or empty resource name is rejected, and a null family becomes UnknownFont. The
     * ToUnicode accumulator gets the renamed PostScript name when a descriptor exists, otherwise
     * the family name, plus the metrics, which are null for placeholder fonts.
     */
    public TrueTypePdfFont(String resourceName,
                           boolean substituted,
                           String familyName,
                           FontDescriptor descriptor,
                           FontMetrics metrics,
                           EmbeddedFontData embedded,
                           GlyphIndexProvider glyphIndexProvider,
                           int numGlyphs) {
        if (resourceName == null || resourceName.isEmpty()) {
            throw new IllegalArgumentException("资源名不能为空");
        }
        this.resourceName = resourceName;
        this.substituted = substituted;
        this.familyName = familyName == null ? "UnknownFont" : familyName;
        this.descriptor = descriptor;
        this.metrics = metrics;
        this.embedded = embedded;
        this.glyphIndexProvider = glyphIndexProvider;
        this.codeByteLength = 2;
        String psName = descriptor == null ? this.familyName : descriptor.getRenamedPostScriptName();
        this.toUnicode = new ToUnicodeCMap(psName, metrics);
    }

    @Override
    public String getResourceName() {
        return resourceName;
    }

    @Override
    public boolean isSubstituted() {
        return substituted;
    }

    @Override
    public String getFamilyName() {
        return familyName;
    }

    /** 取字体描述符；内嵌字体可用时有效。 */
    public FontDescriptor getDescriptor() {
        return descriptor;
    }

    /** 取度量表；内嵌字体可用时有效。 */
    public FontMetrics getMetrics() {
        return metrics;
    }

    /** 取内嵌字体数据。 */
    public EmbeddedFontData getEmbedded() {
        return embedded;
    }

    /** 取 Unicode → GID 解析器。 */
    public GlyphIndexProvider getGlyphIndexProvider() {
        return glyphIndexProvider;
    }

    /** 字体基名（PostScript 名，无描述符时为字族名）。 */
    public String getBaseFontName() {
        // Uses the same rule as the name handed to the ToUnicode accumulator in the constructor,
        // so both names agree.
        return descriptor == null ? familyName : descriptor.getRenamedPostScriptName();
    }

    /** 按示例字形估算名义推进宽度（pt）；无宽度时按 500/1000 计。 */
    public double nominalAdvancePt(double fontSizePt) {
        // Widths are in 1/1000 em, so a sample width of 600 at 12 pt gives 7.2 pt, and the 500
        // fallback at 12 pt gives 6 pt.
        double adv1000;
        if (metrics != null && metrics.hasAdvanceWidth()) {
            adv1000 = metrics.getAdvanceWidth(sampleGlyph());
        } else {
            adv1000 = 500.0;
        }
        // A zero or negative sample width, for example from the GID 1 fallback of sampleGlyph, is
        // also replaced by 500.
        if (adv1000 <= 0) adv1000 = 500.0;
        return adv1000 / 1000.0 * fontSizePt;
    }

    /** 字形推进宽度（pt）；字体内的零宽字形为 0，无宽度时回退到半个字号。 */
    public double glyphAdvancePt(int gid, double fontSizePt) {
        // A glyph of the font keeps its width, even 0, as written to the PDF W array. A GID
        // outside the font, or a font without widths, gives half the font size, so 10 pt yields
        // 5 pt.
        if (metrics != null && metrics.hasAdvanceWidth()) {
            float w = metrics.getAdvanceWidth(gid);
            if (w > 0 || (gid >= 0 && gid < metrics.getGlyphCount())) {
                return w / 1000.0 * fontSizePt;
            }
        }
        return 0.5 * fontSizePt;
    }

    /** 从 GID 3 起选第一个有宽度的字形作为示例；找不到时用 GID 1。 */
    private int sampleGlyph() {
        if (metrics == null) return 1;
        // Only GIDs 3 to 99 are probed. A font with no positive width there falls back to GID 1,
        // whose width may still be 0 and then triggers the 500 fallback in nominalAdvancePt.
        for (int gid = 3; gid < 100; gid++) {
            if (metrics.getAdvanceWidth(gid) > 0) return gid;
        }
        return 1;
    }

    /** 字形编码字节宽度。 */
    public int getCodeByteLength() {
        return codeByteLength;
    }

    /**
     * 准备本字体的 ToUnicode CMap，固定按 2 字节 code 输出。
     *
     * @return ToUnicode CMap 内容；无映射时返回 null
     */
    public String prepareToUnicode() {
        // Returns null when no code was registered, so the caller can leave out the ToUnicode
        // entry. Otherwise the accumulator is set to 2-byte codes, which hold GIDs up to 65535,
        // before the text is built.
        if (toUnicode.size() == 0) {
            return null;
        }
        toUnicode.setCodeBytes(2);
        String cmap = toUnicode.toCMapText();
        // 字形按 2 字节编码输出
        codeByteLength = 2;
        return cmap;
    }

    /**
     * 把 OFD 的 (glyphId, codePoints) 解析为最终使用的 GID。
     *
     * <p>替代字体且存在 Unicode cmap 时忽略显式字形索引，改按字符映射。
     *
     * @param explicitGlyphId 显式字形索引
     * @param codePoints      与本 GID 关联的 Unicode 字符（取 codePoints[0]）
     * @param warnings        告警收集器（发生回退时附加提示）
     * @return 解析得到的 GID；无解析器时为 .notdef
     */
    public int resolveGlyphId(int explicitGlyphId, int[] codePoints, java.util.List<String> warnings) {
        // Placeholder fonts have no resolver, so every character maps to GID 0.
        if (glyphIndexProvider == null) {
            return NOTDEF_GLYPH;
        }
        // Only the first code point is used; null or empty codePoints resolve as code point 0.
        int cp = (codePoints != null && codePoints.length > 0) ? codePoints[0] : 0;
        int preferredGlyphId = explicitGlyphId;
        // For a substituted font that has a Unicode cmap, the explicit index is replaced by -1 so
        // that resolve maps by character. Without a cmap, the explicit index is the only usable
        // input and is kept.
        if (substituted && glyphIndexProvider.hasUnicodeCmap()) {
            preferredGlyphId = -1;
        }
        GlyphIndexProvider.GlyphSelection sel = glyphIndexProvider.resolve(preferredGlyphId, cp);
        if (sel.isSubstituted() && warnings != null) {
            // 记录一条回退告警，便于定位字符不可映射的情况
            warnings.add(describeSubstitution(cp, sel));
        }
        return sel.getGlyphId(NOTDEF_GLYPH);
    }

    /** 本字体是否存在 Unicode cmap 表。 */
    public boolean hasUnicodeCmap() {
        return glyphIndexProvider != null && glyphIndexProvider.hasUnicodeCmap();
    }

    private String describeSubstitution(int codePoint, GlyphIndexProvider.GlyphSelection sel) {
        // Code point 0 (the default from resolveGlyphId) and values above 0x10FFFF print as ?.
        // %04X pads to at least four hex digits, so 0x41 gives U+0041 and 0x20000 gives U+20000.
        String ch = (codePoint > 0 && codePoint <= 0x10FFFF) ? new String(Character.toChars(codePoint)) : "?";
        if (!hasUnicodeCmap()) {
            return "字体 " + familyName + " 没有 cmap 表（字形不可按字符映射），字符 ["
                    + ch + "] U+" + String.format("%04X", codePoint) + " 回退字形 " + sel.getGlyphId(NOTDEF_GLYPH)
                    + "；该 OFD 内嵌字体需按 CGTransform 的字形索引绘制，或改用参数化字体";
        }
        return "字符 [" + ch + "] U+" + String.format("%04X", codePoint) + " 不在字体 " + familyName
                + " 中，回退字形 " + sel.getGlyphId(NOTDEF_GLYPH);
    }

    /**
     * 把毫米单位的推进量换算为 pt（fontSizePt 未使用）。
     */
    public double advancePt(double advanceMm, double fontSizePt) {
        // The result is the millimetre advance times CONTENT_MM_TO_PT alone; the font size does
        // not affect it.
        return advanceMm * CoordSystem.CONTENT_MM_TO_PT;
    }

    /**
     * 单字节编码时，超出 255 的 GID 回退到 0（.notdef）并告警；其余情况原样返回。
     */
    public int encodeGlyph(int gid) {
        // With 1-byte codes, only GIDs 0 to 255 fit, so larger ones become .notdef and a warning
        // is logged. With the 2-byte width set by the constructor and prepareToUnicode, the GID
        // passes through unchanged.
        if (codeByteLength == 1) {
            if (gid > 255) {
                logger.warn("字体 {} 为单字节编码，字形 {} 超出范围，回退字形 0", familyName, gid);
                return NOTDEF_GLYPH;
            }
            return gid;
        }
        return gid;
    }

    /** 登记一个 GID 在本文档本字体下的文档级 advance 宽度（千分之一单位）。 */
    public TrueTypePdfFont registerDocumentAdvance(int gid, float advance1000) {
        // Negative GIDs and non-positive widths are ignored. Because of putIfAbsent, the first
        // width registered for a GID is kept and later values are dropped.
        if (gid < 0) return this;
        if (advance1000 > 0) {
            documentAdvances.putIfAbsent(gid, advance1000);
        }
        return this;
    }

    /** 文档级字体已收集到的 GID -> 宽度表。 */
    public java.util.Map<Integer, Float> documentAdvances() {
        // A read-only view of the live map, so later registrations show through it.
        return java.util.Collections.unmodifiableMap(documentAdvances);
    }

    /** 取某 GID 的文档级宽度（千分之一单位），未登记返回 null。 */
    public Float getDocumentAdvance(int gid) {
        return documentAdvances.get(gid);
    }

    /** 登记 code (= gid) -> Unicode codePoints 映射，组装 ToUnicode CMap。 */
    public TrueTypePdfFont registerUnicode(int gid, int[] codePoints) {
        if (codePoints == null || codePoints.length == 0) return this;
        // The first code-point sequence registered for a GID wins, so each code maps to exactly
        // one Unicode string in the CMap.
        if (!toUnicode.contains(gid)) {
            toUnicode.add(gid, codePoints);
        }
        return this;
    }

    /** 文档级字体已收集到的 GID -> 宽度映射。 */
    private final java.util.Map<Integer, Float> documentAdvances =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** 文档级 ToUnicode CMap 内容；无 ToUnicode 映射时返回 null。 */
    public String toUnicodeCMap() {
        // Unlike prepareToUnicode, this does not set the code width first, so the text uses
        // whatever width the accumulator already has.
        if (toUnicode.size() == 0) {
            return null;
        }
        return toUnicode.toCMapText();
    }

    /** 取 ToUnicode 累计器。 */
    public ToUnicodeCMap getToUnicode() {
        return toUnicode;
    }

    /** 是否已登记过字体对象。 */
    public boolean isRegistered() {
        return registered;
    }

    /** 标记为已登记。 */
    public void markRegistered() {
        this.registered = true;
    }

    /**
     * 从字体字节构造字体资源并计算度量值。
     *
     * @param resourceName 资源名（/F1 …）
     * @param fontData     字体文件原始字节
     * @param ttcIndex     TTC 索引（普通 TTF 传 0）
     * @param substituted  是否为替代字体
     * @return 字体资源对象
     * @throws IOException 字体数据无法读取时抛出
     */
    public static TrueTypePdfFont create(String resourceName, byte[] fontData,
                                          int ttcIndex, boolean substituted) throws IOException {
        // The metrics, descriptor and GID resolver all come from one parse of embedded.getData(),
        // so they describe the same font; read failures surface as the declared IOException.
        EmbeddedFontData embedded = EmbeddedFontData.of(fontData, ttcIndex);
        TrueTypeFont ttf = new TrueTypeFont().parse(embedded.getData());
        FontMetrics metrics = FontMetrics.of(ttf);
        FontDescriptor descriptor = FontDescriptor.of(ttf, embedded);
        GlyphIndexProvider gidProvider = new GlyphIndexProvider(ttf);
        return new TrueTypePdfFont(resourceName, substituted, descriptor.getFamilyName(),
                descriptor, metrics, embedded, gidProvider, ttf.getNumGlyphs());
    }

    /**
     * 构造无字体文件的占位字体。
     */
    public static TrueTypePdfFont withoutFontFile(String resourceName, String familyName, boolean substituted) {
        // With no descriptor, metrics or resolver, widths fall back to half the font size, GIDs
        // resolve to .notdef and the base font name is the family name.
        return new TrueTypePdfFont(resourceName, substituted, familyName,
                null, null, null, null, -1);
    }

    @Override
    public String toString() {
        return "TrueTypePdfFont{" + resourceName + ", " + getBaseFontName()
                + (substituted ? ", substituted" : "") + ", cidBytes=" + codeByteLength + "}";
    }

    /**
     * PDF 字体的资源注册表：负责字体选择、资源名分配与字体复用。
     */
    public static final class Registry implements FontSelector {

        /** 资源名 -> 字体资源 */
        private final Map<String, TrueTypePdfFont> fonts = new LinkedHashMap<>();

        /** 对象 -> 已解析的字体资源，保证同一对象命中同一字体。 */
        private final Map<Object, TrueTypePdfFont> resolved = new HashMap<>();

        /** 下一个资源名序号（F1, F2, ...） */
        private int nextIndex = 1;

        /** 所有已登记的字体资源 */
        private final Set<TrueTypePdfFont> allFonts = new java.util.LinkedHashSet<>();

        /**
         * Returns the first TrueTypePdfFont in the list, ignoring other entries and the context. A
         * null list, or one with no such font, gives null.
         */
        @Override
        public PdfFontRef select(List<?> fontResources, RenderContext ctx) {
            if (fontResources != null) {
                for (Object font : fontResources) {
                    if (font instanceof TrueTypePdfFont) {
                        return (TrueTypePdfFont) font;
                    }
                }
            }
            return null;
        }

        /** 预览下一个资源名序号，不占用编号。 */
        public int nextResourceIndex() {
            return nextIndex;
        }

        /** 登记一个字体资源；同名资源已存在时返回已有的。 */
        public TrueTypePdfFont register(TrueTypePdfFont font) {
            if (font == null) {
                throw new IllegalArgumentException("字体引用不能为空");
            }
            // Registration is keyed by resource name: a second font with an existing name is not
            // stored and the first one is returned, so callers must keep the returned instance.
            if (fonts.containsKey(font.getResourceName())) {
                return fonts.get(font.getResourceName());
            }
            fonts.put(font.getResourceName(), font);
            allFonts.add(font);
            return font;
        }

        public java.util.Collection<TrueTypePdfFont> getAllFonts() {
            return Collections.unmodifiableSet(allFonts);
        }

        /** 登记对象已解析到的字体。 */
        public void resolved(Object key, TrueTypePdfFont font) {
            if (key != null) {
                // A later call with the same key replaces the earlier font; null keys are ignored
                // here and return null in lookup.
                resolved.put(key, font);
            }
        }

        /** 查找对象已解析的字体；未解析返回 null。 */
        public TrueTypePdfFont lookup(Object key) {
            return key == null ? null : resolved.get(key);
        }

        /** 按资源名查找已注册字体。 */
        public TrueTypePdfFont lookupByResourceName(String resourceName) {
            return resourceName == null ? null : fonts.get(resourceName);
        }

        /** 所有已注册字体资源（不可变）。 */
        public List<TrueTypePdfFont> getFonts() {
            // Copies the values into a new list, so the result is a snapshot that later
            // registrations do not change.
            return Collections.unmodifiableList(new ArrayList<>(fonts.values()));
        }

        public void newPage() {}

        public String allocateResourceName() {
            // Post-increment: the first call yields F1 and moves the counter to 2, which
            // nextResourceIndex then reports.
            return "F" + (nextIndex++);
        }
    }
}
