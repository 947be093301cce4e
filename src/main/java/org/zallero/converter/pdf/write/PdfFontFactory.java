/*
 * Turns a TrueTypePdfFont into a PDFBox PDFont for one PDDocument and caches it per document, so
 * repeated obtain calls for the same font and document return the same object. Creation either
 * hands the embedded bytes to PDType0Font.load or builds an Identity-H Type0 dictionary by hand,
 * with its CIDFont, W array, descriptor and embedded font stream. The hand-built path is used for
 * fonts without a Unicode cmap or with multi-byte codes, and also when loading fails. Each new
 * font gets a ToUnicode stream from the font's prepared CMap text, and refreshToUnicode can later
 * rewrite that stream on fonts already in the cache.
 */
package org.zallero.converter.pdf.write;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.zallero.converter.font.FontDescriptor;
import org.zallero.converter.font.FontMetrics;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 字体工厂：嵌入字体字节并建立 PDF 字体对象。
 * 按文档与 {@link TrueTypePdfFont} 缓存已建好的 PDFont。
 */
public final class PdfFontFactory {

    private static final Logger logger = LoggerFactory.getLogger(PdfFontFactory.class);

    /** 按文档（恒等键）分组缓存，避免跨文档复用 PDFont */
    private final Map<PDDocument, Map<TrueTypePdfFont, PDFont>> cache = new IdentityHashMap<>();

    /** 获取（或创建并缓存）PDF 字体 */
    public PDFont obtain(final PDDocument document, final TrueTypePdfFont font) throws IOException {
        if (font == null) {
            return null;
        }
        // The per-document map is created before the lookup, even when creation later fails. A
        // null result is not stored, so the next call for that font tries to create it again.
        Map<TrueTypePdfFont, PDFont> perDoc = cache.computeIfAbsent(document, d -> new HashMap<>());
        PDFont cached = perDoc.get(font);
        if (cached != null) {
            return cached;
        }
        PDFont created = create(document, font);
        if (created != null) {
            perDoc.put(font, created);
        }
        return created;
    }

    /**
     * 为已建好的 PDFont 重新写入 ToUnicode 流（只替换该项、不重建 PDFont）。
     * 仅处理有映射且已缓存的字体。
     */
    public void refreshToUnicode(final PDDocument document, final Collection<TrueTypePdfFont> fonts) throws IOException {
        if (document == null || fonts == null) {
            return;
        }
        for (TrueTypePdfFont font : fonts) {
            // Fonts with no mapping entries are skipped and keep their current ToUnicode stream.
            if (font == null || font.getToUnicode() == null || font.getToUnicode().size() == 0) {
                continue;
            }
            // Only fonts already returned by obtain for this document are touched; a font never
            // obtained here is not created.
            PDFont pdFont = cachedFont(document, font);
            if (pdFont == null) {
                continue;
            }
            COSStream toUni = createToUnicode(document, font);
            if (toUni != null) {
                // Replacing this single dictionary entry keeps every existing reference to the
                // PDFont valid. When createToUnicode yields null, the old stream stays.
                pdFont.getCOSObject().setItem(COSName.TO_UNICODE, toUni);
            }
        }
    }

    private PDFont cachedFont(final PDDocument document, final TrueTypePdfFont font) {
        Map<TrueTypePdfFont, PDFont> perDoc = cache.get(document);
        return perDoc == null ? null : perDoc.get(font);
    }

    private PDFont create(final PDDocument document, final TrueTypePdfFont font) throws IOException {
        if (font.getEmbedded() == null) {
            // 没有可嵌入数据的字体无法嵌入 PDF：跳过字体对象创建并记录警告。
            logger.warn("字体 {} 没有可嵌入数据，跳过 PDF 字体对象创建", font.getFamilyName());
            return null;
        }
        byte[] bytes = font.getEmbedded().getData();
        PDFont pdFont = null;

        // 字体无 cmap 或为多字节码时直接手搓 Identity-H Type0（保证 CID == GID）；
        // 否则优先由 PDFBox 加载 Type0。
        boolean identity = requiresIdentityCid(font);
        if (identity) {
            pdFont = buildType0(document, font, bytes);
        } else {
            try {
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    // The third argument turns off subsetting, so the whole font is embedded and
                    // PDFBox chooses its own code mapping.
                    pdFont = PDType0Font.load(document, in, false);
                }
            } catch (Exception | LinkageError ex) {
                logger.warn("PDFBox 无法加载字体 {}（{}），改用字体字典直接构造",
                        font.getFamilyName(), ex.getMessage());
            }
        }

        // 尚未得到字体时，直接构造 Type0 + Identity-H 字典
        if (pdFont == null) {
            pdFont = buildType0(document, font, bytes);
        }
        if (pdFont == null) {
            return null;
        }

        // 注入 ToUnicode 映射
        COSStream toUnicode = createToUnicode(document, font);
        if (toUnicode != null) {
            pdFont.getCOSObject().setItem(COSName.TO_UNICODE, toUnicode);
        }
        return pdFont;
    }

    /**
     * 是否须用手搓的 Identity-H Type0（供 {@link #create} 分派用）。
     * <p>以下情形返回 true：</p>
     * <ul>
     *   <li>字体无可嵌入数据；</li>
     *   <li>字体无 Unicode cmap；</li>
     *   <li>多字节码（codeByteLength > 1）字体，保证 CID == GID。</li>
     * </ul>
     */
    private static boolean requiresIdentityCid(final TrueTypePdfFont font) {
        if (font.getEmbedded() == null) {
            return true;
        }
        if (!font.hasUnicodeCmap()) {
            logger.debug("字体 {} 没有 cmap 表，按 Identity CID 手搓 Type0 字典（保证 CID == GID）",
                    font.getFamilyName());
            return true;
        }
        // 多字节码（复合 CMap）走手搓 Identity-H
        return font.getCodeByteLength() > 1;
    }

    /**
     * 由字体度量建 W 数组：字体内每个 CID（= GID）单独成项并填入其宽度，零宽字形（如组合符号）记 0。
     * 字形数以外的 CID 不入表（落到 CIDFont 的 DW=1000）。
     *
     * <p>已有字形入表后，若连续超过 256 个 CID 不入表，则提前结束扫描。</p>
     */
    private static COSArray buildWidths(final TrueTypePdfFont font) {
        // Each CID is looked up as a glyph id in the metrics. With no metrics or no advance
        // widths, W is left out and all glyphs fall back to DW 1000.
        FontMetrics m = font.getMetrics();
        if (m == null || !m.hasAdvanceWidth()) {
            return null;
        }
        COSArray w = new COSArray();
        int run = 0;
        int cap = MAX_WIDTH_GLYPHS;
        int lastNonZero = -1;
        // Scans CIDs 0 up to 65535. Glyphs inside the font are always written, zero width
        // included: with 3 glyphs of widths 500, 0 and 600 the array becomes [0 [500] 1 [0] 2
        // [600]].
        for (int cid = 0; cid < cap; cid++) {
            float width = m.getAdvanceWidth(cid);
            if (width <= 0 && cid >= m.getGlyphCount()) {
                // Only CIDs past the font's glyphs come here. If the last glyph is CID 300, CID
                // 557 stops the scan (557 - 300 = 257 > 256).
                if (lastNonZero >= 0 && cid - lastNonZero > 256) {
                    break;
                }
                continue;
            }
            // Each CID gets its own cid [width] pair; consecutive CIDs are not merged into one
            // range.
            COSArray one = new COSArray();
            one.add(new COSFloat(width));
            w.add(COSInteger.get(cid));
            w.add(one);
            lastNonZero = cid;
            run++;
        }
        // Returns null when the font has no glyph, so W is omitted and every glyph uses DW.
        return run == 0 ? null : w;
    }

    /** 手动构造 Type0（Identity-H）+ CIDFontType2/0 + 字体描述符 + 嵌入字体 */
    private PDFont buildType0(final PDDocument document, final TrueTypePdfFont font, final byte[] bytes) throws IOException {
        // Without a descriptor there is no PostScript name, bounding box or font-file key, so no
        // font can be built and null is returned.
        FontDescriptor d = font.getDescriptor();
        if (d == null) {
            return null;
        }
        COSDictionary type0 = new COSDictionary();
        type0.setItem(COSName.TYPE, COSName.FONT);
        type0.setName(COSName.SUBTYPE, COSName.TYPE0.getName());
        type0.setName(COSName.BASE_FONT, d.getRenamedPostScriptName());
        // Identity-H makes each two-byte code equal to its CID, and with Adobe-Identity-0 system
        // info the CID is taken as the glyph index.
        type0.setName(COSName.ENCODING, "Identity-H");

        COSArray descendants = new COSArray();
        type0.setItem(COSName.DESCENDANT_FONTS, descendants);

        COSDictionary cidFont = new COSDictionary();
        // Any glyph format other than TRUE_TYPE is treated as CFF outlines and gets the
        // CIDFontType0 subtype.
        boolean cff = d.getGlyphFormat() != FontDescriptor.GlyphFormat.TRUE_TYPE;
        cidFont.setItem(COSName.TYPE, COSName.FONT);
        cidFont.setName(COSName.SUBTYPE, cff ? "CIDFontType0" : "CIDFontType2");
        cidFont.setName(COSName.BASE_FONT, d.getRenamedPostScriptName());
        cidFont.setItem(COSName.CIDSYSTEMINFO, cidSystemInfo());

        // FontBBox 数组
        float[] bbox = d.getFontBBox();
        // The same rounded bbox array object is stored in both the CIDFont and the descriptor.
        COSArray bboxArr = new COSArray();
        for (float v : bbox) {
            bboxArr.add(COSInteger.get(Math.round(v)));
        }
        cidFont.setItem(COSName.FONT_BBOX, bboxArr);
        // DW：默认字宽固定为 1000
        cidFont.setInt(COSName.DW, 1000);
        // W 数组：按 CID（== glyph id）填入字体内每个字形的宽度，零宽字形记 0
        COSArray wArr = buildWidths(font);
        if (wArr != null) {
            cidFont.setItem(COSName.W, wArr);
        }

        // 字体描述符
        COSDictionary desc = new COSDictionary();
        desc.setItem(COSName.TYPE, COSName.FONT_DESC);
        desc.setName(COSName.FONT_NAME, d.getRenamedPostScriptName());
        desc.setInt(COSName.FLAGS, d.getFlags());
        desc.setItem(COSName.FONT_BBOX, bboxArr);
        desc.setInt(COSName.ITALIC_ANGLE, Math.round(d.getItalicAngle()));
        // With metrics, Ascent and CapHeight both take the font's ascent and Descent takes its
        // descent. Without metrics they default to 800, 700 and -200.
        desc.setInt(COSName.ASCENT, Math.round(font.getMetrics() == null ? 800f : ascent(font)));
        desc.setInt(COSName.DESCENT, Math.round(font.getMetrics() == null ? -200f : descent(font)));
        desc.setInt(COSName.CAP_HEIGHT, Math.round(font.getMetrics() == null ? 700f : ascent(font)));
        desc.setInt(COSName.STEM_V, 80);
        desc.setInt(COSName.MISSING_WIDTH, 1000);
        if (d.getFamilyName() != null) {
            cidFont.setString(COSName.FONT_FAMILY, d.getFamilyName());
        }

        // 嵌入数据流
        COSStream fontFile;
        if (cff) {
            fontFile = document.getDocument().createCOSStream();
            fontFile.setName(COSName.SUBTYPE, "OpenType");
            // Length1 records the full byte count of the embedded data. The bytes are written
            // without a filter, so the stream length equals it.
            fontFile.setInt(COSName.LENGTH1, bytes.length);
            fontFile.setItem(COSName.LENGTH2, COSInteger.ZERO);
            fontFile.setItem(COSName.LENGTH3, COSInteger.ZERO);
        } else {
            fontFile = document.getDocument().createCOSStream();
            fontFile.setInt(COSName.LENGTH1, bytes.length);
        }
        try (OutputStream out = fontFile.createOutputStream()) {
            out.write(bytes);
        }
        // The key comes from the descriptor. Under PDF rules it must match the stream built above:
        // FontFile3 for OpenType data with CFF outlines, FontFile2 for TrueType.
        desc.setItem(COSName.getPDFName(d.getFontFileKey()), fontFile);
        cidFont.setItem(COSName.FONT_DESC, desc);

        descendants.add(cidFont);

        // PDType0Font is built from the assembled dictionary, so the hand-made entries are what
        // gets written.
        return new PDType0Font(type0);
    }

    private static float ascent(final TrueTypePdfFont font) {
        return font.getMetrics() == null ? 800f : font.getMetrics().getAscent();
    }

    private static float descent(final TrueTypePdfFont font) {
        return font.getMetrics() == null ? -200f : font.getMetrics().getDescent();
    }

    /**
     * Adobe/Identity/0 declares no predefined character collection, matching the Identity-H
     * encoding.
     */
    private static COSDictionary cidSystemInfo() {
        COSDictionary d = new COSDictionary();
        d.setString(COSName.REGISTRY, "Adobe");
        d.setString(COSName.ORDERING, "Identity");
        d.setInt(COSName.SUPPLEMENT, 0);
        return d;
    }

    private static COSStream createToUnicode(final PDDocument document, final TrueTypePdfFont font) throws IOException {
        // prepareToUnicode 返回 null 时不输出 ToUnicode 流
        String cmapText = font.prepareToUnicode();
        if (cmapText == null) {
            return null;
        }
        COSStream stream = document.getDocument().createCOSStream();
        // The CMap text is Flate-compressed. getBytes with ISO-8859-1 writes one byte per char up
        // to U+00FF and replaces any other char with '?'.
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(cmapText.getBytes(StandardCharsets.ISO_8859_1));
        }
        return stream;
    }

    /** Identity-H 可容纳的字形数。 */
    public static int identityHGlyphCapacity() {
        return MAX_WIDTH_GLYPHS;
    }

    private static final int IDENTITY_H_GLYPHS = 0x10000;

    private static final int MAX_WIDTH_GLYPHS = IDENTITY_H_GLYPHS;
}
