/*
 * Renders PDF pages through PDFBox into an OFD page graphics object, using an OfdPageDrawer in
 * place of the stock page drawer. The drawer reports fonts and glyphs back through callbacks.
 * Pages should be rendered with renderPage, because it sets the target graphics and the 1-based
 * page number that createPageDrawer reads when PDFBox builds the drawer. The font callbacks
 * forward to PdfTextFonts; with no registry they return null or do nothing.
 */
package org.zallero.converter.pdf.textobj;

import java.io.IOException;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.zallero.core.basicType.ST_ID;
import org.zallero.graphics2d.OFDPageGraphics2D;

/**
 * 绑定 OFD 输出上下文的 PDFBox 渲染器。
 *
 * <p>每页使用 {@link OfdPageDrawer} 绘制，字体与字形通过回调登记到 {@link PdfTextFonts}。</p>
 */
final class TextObjectPdfRenderer extends PDFRenderer {

    /**
     * Set by renderPage and read by createPageDrawer, so one renderer draws one page at a time.
     */
    private OFDPageGraphics2D pageGraphics;
    private final PdfTextFonts fonts;
    private final PdfTextWarningCollector warnings;
    private int pageNumber = 0;
    private final OfdPageDrawer.GidTracker trackFinalGid;

    TextObjectPdfRenderer(PDDocument document, PdfTextFonts fonts, PdfTextWarningCollector warnings) {
        this(document, fonts, warnings, null);
    }

    /**
     * @param trackFinalGid 传给每个页面 drawer 的字形跟踪器，可为 null
     */
    TextObjectPdfRenderer(PDDocument document, PdfTextFonts fonts, PdfTextWarningCollector warnings,
                          OfdPageDrawer.GidTracker trackFinalGid) {
        super(document);
        this.fonts = fonts;
        // A missing collector is replaced, so every drawer receives a non-null one.
        this.warnings = warnings == null ? new PdfTextWarningCollector() : warnings;
        this.trackFinalGid = trackFinalGid;
    }

    void renderPage(int pageIndex, OFDPageGraphics2D pageGraphics, float scale) throws IOException {
        this.pageGraphics = pageGraphics;
        this.pageNumber = pageIndex + 1;
        renderPageToGraphics(pageIndex, pageGraphics, scale);
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        // The method references fit the drawer's callback parameters; the page number is the one
        // set by the current renderPage call.
        OfdPageDrawer drawer = new OfdPageDrawer(parameters, pageGraphics,
                this::registerFont, this::registerGlyph, warnings, pageNumber, null, trackFinalGid);
        // 注释文字的字体登记回调
        drawer.setAnnotationFontRegistrar(this::registerAnnotationFont);
        return drawer;
    }

    /** 注释文字专用字体登记 */
    private ST_ID registerAnnotationFont(PDFont font, Set<Integer> usedUnicodes) {
        return fonts == null ? null : fonts.registerAnnotationFont(font, usedUnicodes);
    }

    /**
     * Passes null as the second argument, whereas annotation fonts pass their set of used code
     * points.
     */
    private ST_ID registerFont(PDFont font) {
        return fonts == null ? null : fonts.register(font, null);
    }

    private void registerGlyph(PDFont font, int code, int gid, int unicode) {
        if (fonts != null) {
            // Forwards code, gid and unicode unchanged, and only when a registry exists.
            fonts.use(font, code, gid, unicode);
        }
    }
}
