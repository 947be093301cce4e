/*
 * Converts PDF pages to OFD while keeping text as text objects: a lazily created
 * TextObjectPdfRenderer draws each page through one shared PdfTextFonts, whose registration
 * callbacks record every font that receives an OFD ID into an insertion-ordered map. finish()
 * hands that map to the font flusher once and, when GID rewriting was enabled at construction,
 * resolves the CGTransform entries PdfTextFonts queued while pages were drawn. Call renderPage for
 * every page before finish(), because fonts first registered after finish are never written.
 */
package org.zallero.converter.pdf.textobj;

import java.awt.RenderingHints;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.zallero.core.basicType.ST_ID;
import org.zallero.graphics2d.OFDGraphicsDocument;
import org.zallero.graphics2d.OFDPageGraphics2D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 文字对象保留转换入口：逐页将 PDF 文字绘制到 OFD 页面，
 * 并在 {@link #finish()} 时写出收集到的字体。
 */
public final class OfdTextObjectConverter {

    private static final Logger logger = LoggerFactory.getLogger(OfdTextObjectConverter.class);

    private final PDDocument document;
    private final OFDGraphicsDocument ofdDoc;
    private final PdfTextFonts fonts;
    /** 字体写入 OFD 的回调（在 finish 时执行） */
    private final BiConsumer<OFDGraphicsDocument, Map<PDFont, ST_ID>> fontFlusher;
    private final PdfTextWarningCollector warnings = new PdfTextWarningCollector();
    /** CGTransform 按子集化后的实际 GID 改写时的回调（null = 不改写） */
    private final OfdPageDrawer.GidTracker trackFinalGid;
    /** 批注字体注册回调（可为 null） */
    private final BiFunction<PDFont, Set<Integer>, ST_ID> annotationFontRegistrar;
    /** 字体 → 已注册的 OFD 字体 ID（按注册顺序逐个填充） */
    private final Map<PDFont, ST_ID> registeredFonts = new LinkedHashMap<>();

    /** 文字对象渲染器，首次使用时创建并逐页复用 */
    private TextObjectPdfRenderer renderer;
    /** finish 仅执行一次 */
    private boolean flushed = false;

    /**
     * 构造文字对象转换器。
     *
     * @param document      已加载的 PDF 文档
     * @param ofdDoc        目标 OFD 文档
     * @param fontRegistrar 字体注册回调，返回 null 表示该字体无法注册
     * @param fontFlusher   字体写入回调
     */
    public OfdTextObjectConverter(PDDocument document,
                                  OFDGraphicsDocument ofdDoc,
                                  Function<PDFont, ST_ID> fontRegistrar,
                                  BiConsumer<OFDGraphicsDocument, Map<PDFont, ST_ID>> fontFlusher) {
        // Defaults are no GID resolver, no glyph registrar, no GID rewrite and no annotation font
        // registrar.
        this(document, ofdDoc, fontRegistrar, fontFlusher, null, null);
    }

    /**
     * 构造文字对象转换器（带 GID 转换与字形使用注册）。
     *
     * @param gidResolver   原始 GID 解析回调（可为 null）
     * @param glyphRegistrar 字形使用注册回调（可为 null）
     */
    public OfdTextObjectConverter(PDDocument document,
                                  OFDGraphicsDocument ofdDoc,
                                  Function<PDFont, ST_ID> fontRegistrar,
                                  BiConsumer<OFDGraphicsDocument, Map<PDFont, ST_ID>> fontFlusher,
                                  GidResolver gidResolver,
                                  OfdPageDrawer.GlyphUsageRegistrar glyphRegistrar) {
        // Rewriting stays off here, so trackFinalGid is null and the renderer queues no
        // CGTransform entries.
        this(document, ofdDoc, fontRegistrar, fontFlusher, gidResolver, glyphRegistrar, false);
    }

    /**
     * 构造文字对象转换器（带 GID 转换、字形使用注册与 GID 改写开关）。
     *
     * @param rewriteGidAfterSubset 是否在 finish 时按子集字体改写 CGTransform 中的 GID
     */
    public OfdTextObjectConverter(PDDocument document,
                                  OFDGraphicsDocument ofdDoc,
                                  Function<PDFont, ST_ID> fontRegistrar,
                                  BiConsumer<OFDGraphicsDocument, Map<PDFont, ST_ID>> fontFlusher,
                                  GidResolver gidResolver,
                                  OfdPageDrawer.GlyphUsageRegistrar glyphRegistrar,
                                  boolean rewriteGidAfterSubset) {
        this(document, ofdDoc, fontRegistrar, fontFlusher, gidResolver, glyphRegistrar,
                rewriteGidAfterSubset, null);
    }

    /**
     * 构造文字对象转换器（全参数版本）。
     *
     * @param annotationFontRegistrar 批注字体注册回调（可为 null）
     */
    public OfdTextObjectConverter(PDDocument document,
                                  OFDGraphicsDocument ofdDoc,
                                  Function<PDFont, ST_ID> fontRegistrar,
                                  BiConsumer<OFDGraphicsDocument, Map<PDFont, ST_ID>> fontFlusher,
                                  GidResolver gidResolver,
                                  OfdPageDrawer.GlyphUsageRegistrar glyphRegistrar,
                                  boolean rewriteGidAfterSubset,
                                  BiFunction<PDFont, Set<Integer>, ST_ID> annotationFontRegistrar) {
        this.annotationFontRegistrar = annotationFontRegistrar;
        this.document = document;
        this.ofdDoc = ofdDoc;
        this.fontFlusher = fontFlusher;
        // 每次成功注册后记录 font → id（去重与字体写入的基础）
        this.fonts = new PdfTextFonts(font -> {
            // A null fontRegistrar makes every font unregistrable, so registeredFonts stays empty
            // and finish() writes no fonts.
            ST_ID id = fontRegistrar == null ? null : fontRegistrar.apply(font);
            if (id != null) {
                // putIfAbsent keeps the first ID recorded for a font; if the callback runs again
                // for the same font with another ID, the map, and so what the flusher sees, still
                // holds the first one.
                registeredFonts.putIfAbsent(font, id);
            }
            // The ID is returned unchanged, so a null result still tells PdfTextFonts the font
            // could not be registered.
            return id;
        }, annotationFontRegistrar == null ? null : (font, unicodes) -> {
            // 批注字体的成功注册同样记录到 registeredFonts；putIfAbsent 保证已注册的字体不被覆盖
            // 未给回调时传 null，由 PdfTextFonts 回退到普通注册
            ST_ID id = annotationFontRegistrar.apply(font, unicodes);
            if (id != null) {
                registeredFonts.putIfAbsent(font, id);
            }
            return id;
        }, glyphRegistrar == null ? null
                : (font, code, rawGlyph, unicode) -> glyphRegistrar.register(
                        font, code, rawGlyph, unicode), gidResolver);
        // 启用 GID 改写时由 PdfTextFonts 累积待改写项，finish 时改写 CGTransform
        this.trackFinalGid = rewriteGidAfterSubset
                ? (font, glyphsElement, pdfGids) -> fonts.trackGid(font, glyphsElement, pdfGids)
                : null;
    }

    /**
     * 渲染文字对象到 OFD 页面。
     *
     * @param pageIndex     PDF 页索引（0 起）
     * @param pageGraphics  目标 OFD 页绘制句柄
     * @param scale         缩放比例
     */
    public void renderPage(int pageIndex, OFDPageGraphics2D pageGraphics, float scale)
            throws IOException {
        if (renderer == null) {
            // Created on first use by either renderPage or setRenderingHints, so hints set before
            // the first page apply to it, and the same renderer, fonts and warning collector serve
            // every page.
            renderer = new TextObjectPdfRenderer(document, fonts, warnings, trackFinalGid);
        }
        renderer.renderPage(pageIndex, pageGraphics, scale);
    }

    /**
     * 配置渲染器的渲染提示（渲染器不存在时先创建）。
     */
    public void setRenderingHints(RenderingHints hints) {
        if (renderer == null) {
            renderer = new TextObjectPdfRenderer(document, fonts, warnings, trackFinalGid);
        }
        renderer.setRenderingHints(hints);
    }

    /**
     * 写出汇总告警并写出收集的 PDF 字体。幂等，仅首次生效。
     * <p>
     * 字体写入与 GID 改写中的运行时异常被记录为 WARN 并吞掉。
     */
    public void finish() {
        if (flushed) {
            return;
        }
        // The flag is set before any work, so even if a step below throws, later calls return at
        // once.
        flushed = true;
        // Warnings are flushed even when there are no fonts to write.
        warnings.flush();
        // With no flusher or no registered font the method returns here, so the GID rewrite below
        // is skipped too and queued CGTransform values stay as written during rendering.
        if (fontFlusher == null || registeredFonts.isEmpty()) {
            return;
        }
        try {
            // The live map is passed in registration order; it is the same instance the
            // registration callbacks fill.
            fontFlusher.accept(ofdDoc, registeredFonts);
        } catch (RuntimeException e) {
            logger.warn("PDF 字体写入 OFD 失败，相关文字仍以文字对象保留"
                    + "（可能依赖查看器字体替换）", e);
        }
        // 按子集 GID 改写 CGTransform 占位值；改写失败时记录 WARN
        if (trackFinalGid != null) {
            // Runs after the flusher call, including when that call threw, so resolution is
            // attempted whenever tracking is on and at least one font was registered.
            try {
                // The returned count of rewritten entries is only logged; zero produces no log
                // line.
                int rewritten = fonts.resolvePendingGids();
                if (rewritten > 0) {
                    logger.debug("CGTransform GID 已按子集字体改写：{} 个", rewritten);
                }
            } catch (RuntimeException e) {
                logger.warn("CGTransform GID 改写失败，子集化字体可能导致字形错位", e);
            }
        }
    }

    /** 获取告警收集器 */
    public PdfTextWarningCollector getWarnings() {
        // Returns the live collector; once finish() has run, its summary has already been flushed.
        return warnings;
    }
}
