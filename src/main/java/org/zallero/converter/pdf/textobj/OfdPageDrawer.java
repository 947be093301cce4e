/*
 * Converts one PDF page into OFD content by riding on PDFBox's page rendering callbacks. drawPage
 * records the page size and scale, resets per-page state in prepareCanvas, lets the base renderer
 * walk the content stream, and then flushes the last pending text. Glyphs that pass every check in
 * showFontGlyph are gathered into text runs and written to pageGraphics as TextObjects. Any other
 * glyph falls back to the base renderer's outline drawing. Every non-text paint callback flushes
 * the open run first so page order is kept. Tiling-pattern fills are not painted; they become a
 * single watermark annotation written into the OFD package.
 */
package org.zallero.converter.pdf.textobj;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.PDLineDashPattern;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDSoftMask;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.zallero.core.annotation.Annotations;
import org.zallero.core.annotation.pageannot.AnnPage;
import org.zallero.core.annotation.pageannot.Annot;
import org.zallero.core.annotation.pageannot.AnnotType;
import org.zallero.core.annotation.pageannot.Appearance;
import org.zallero.core.annotation.pageannot.PageAnnot;
import org.zallero.core.basicStructure.doc.Document;
import org.zallero.core.basicStructure.pageObj.layer.block.PathObject;
import org.zallero.core.basicStructure.pageObj.layer.block.TextObject;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.graph.pathObj.AbbreviatedData;
import org.zallero.core.graph.pathObj.CT_Path;
import org.zallero.core.graph.pathObj.FillColor;
import org.zallero.core.pageDescription.clips.CT_Clip;
import org.zallero.core.pageDescription.clips.Clips;
import org.zallero.core.pageDescription.color.pattern.CT_Pattern;
import org.zallero.core.pageDescription.color.pattern.CellContent;
import org.zallero.core.text.TextCode;
import org.zallero.graphics2d.OFDPageGraphics2D;
import org.zallero.pkg.container.AnnotsDir;
import org.zallero.pkg.container.DocDir;
import org.zallero.pkg.container.OFDDir;
import org.zallero.pkg.container.PageDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends PDFBox's PageDrawer, so every override below is reached from super.drawPage while the
 * page content stream is processed.
 */
public final class OfdPageDrawer extends PageDrawer {
    private static final Logger logger = LoggerFactory.getLogger(OfdPageDrawer.class);

    /**
     * Receives all output: new object ids, text page blocks, image resources, and the OFD
     * directory and document used for watermarks. It is also handed to each TextRunBuilder.
     */
    private final OFDPageGraphics2D pageGraphics;
    /**
     * The Graphics2D passed to drawPage. A glyph drawn while getGraphics() returns any other
     * canvas, such as one used for a transparency group, is sent to the fallback path.
     */
    private Graphics2D pageCanvas;
    private boolean started = false;
    /**
     * Maps a PDF font to an OFD font id. A null result makes the resolver return null, and the
     * glyph then falls back with the non-embeddable-font warning.
     */
    private final Function<PDFont, ST_ID> fontRegistrar;
    /**
     * 注释层字体登记函数：额外传入本次文字中实际出现的 Unicode 码点，
     * 以便按子集登记字体。{@code null} 时注释层复用主登记函数。
     * 通过 {@link #setAnnotationFontRegistrar} 注入。
     */
    private BiFunction<PDFont, Set<Integer>, ST_ID> annotationFontRegistrar;
    /**
     * Optional. When it is null, glyph usage is not recorded either on the page or in pattern
     * cells.
     */
    private final GlyphUsageRegistrar glyphRegistrar;
    private final PdfTextWarningCollector warnings;
    private final GidDecoder gidDecoder;
    /**
     * May be null. It is passed unchanged to TextRunBuilder.build for every run.
     */
    private final GidTracker gidTracker;
    private final int pageNumber;

    /**
     * The open text run and the key it was opened with. Whenever run is non-null, runStyle is also
     * non-null, which the sameAs call in showFontGlyph depends on. flushRun and prepareCanvas
     * reset all of these fields together.
     */
    private TextRunBuilder run = null;
    private PDFont runFont = null;
    private TextRunBuilder.TextRunStyle runStyle = null;
    /**
     * Page size in PDF units with its origin at (0,0). It stays null when drawPage gets no size,
     * and then pageTransform is simply the canvas transform.
     */
    private Rectangle2D pageBox = null;
    /**
     * Absolute x scale of the canvas transform. It is 0 until drawPage runs, and a value of 0 also
     * selects the plain canvas transform.
     */
    private float pageScale = 0f;
    /**
     * Clip key of the open run. A glyph with a different key starts a new run.
     */
    private int runClipKey = 0;
    private Clips runClipElement = null;
    private boolean runClipFullPage = false;
    /**
     * Built in prepareCanvas. It is null before the first page, which sends every glyph to the
     * fallback.
     */
    private GlyphResolver currentResolver = null;

    /**
     * Result of resolving one glyph: the OFD font id, the glyph index to write (already decoded
     * for Type0 fonts), and whether the font is a Type0 (CID) font.
     */
    static final class Resolved {
        final ST_ID fontId;
        final int gid;
        final boolean cidFont;

        Resolved(ST_ID fontId, int gid, boolean cidFont) {
            this.fontId = fontId;
            this.gid = gid;
            this.cidFont = cidFont;
        }
    }

    /**
     * Convenience constructor: no GID decoder and no GID tracker.
     */
    OfdPageDrawer(PageDrawerParameters parameters,
                  OFDPageGraphics2D pageGraphics,
                  Function<PDFont, ST_ID> fontRegistrar,
                  GlyphUsageRegistrar glyphRegistrar,
                  PdfTextWarningCollector warnings,
                  int pageNumber) throws IOException {
        this(parameters, pageGraphics, fontRegistrar, glyphRegistrar, warnings, pageNumber, null);
    }

    /**
     * Convenience constructor: no GID tracker.
     */
    OfdPageDrawer(PageDrawerParameters parameters,
                  OFDPageGraphics2D pageGraphics,
                  Function<PDFont, ST_ID> fontRegistrar,
                  GlyphUsageRegistrar glyphRegistrar,
                  PdfTextWarningCollector warnings,
                  int pageNumber,
                  GidDecoder gidDecoder) throws IOException {
        this(parameters, pageGraphics, fontRegistrar, glyphRegistrar, warnings, pageNumber, gidDecoder, null);
    }

    OfdPageDrawer(PageDrawerParameters parameters,
                  OFDPageGraphics2D pageGraphics,
                  Function<PDFont, ST_ID> fontRegistrar,
                  GlyphUsageRegistrar glyphRegistrar,
                  PdfTextWarningCollector warnings,
                  int pageNumber,
                  GidDecoder gidDecoder,
                  GidTracker gidTracker) throws IOException {
        // The replacement processors are registered after super(parameters), so they override the
        // engine's default handlers for the same operator names.
        super(parameters);
        this.parameters = parameters;
        this.pageGraphics = pageGraphics;
        this.fontRegistrar = fontRegistrar;
        this.glyphRegistrar = glyphRegistrar;
        this.gidTracker = gidTracker;
        // A null decoder becomes the identity, so CID glyph indices are written exactly as PDFBox
        // reports them.
        this.gidDecoder = gidDecoder == null ? OfdPageDrawer::identityGid : gidDecoder;
        this.warnings = warnings;
        this.pageNumber = pageNumber;
        registerSafeProcessor("gs");
        registerSafeProcessor("BDC");
    }

    @Override
    public void drawPage(Graphics2D g, PDRectangle pageSize) throws IOException {
        // Example: a 595×842 page gives the rectangle (0,0,595,842), which later serves as the
        // clip bound and the watermark size base.
        pageBox = pageSize == null ? null : new Rectangle2D.Double(0, 0, pageSize.getWidth(), pageSize.getHeight());
        // Only the x scale is read. A y-flipped canvas still yields a positive scale because of
        // the absolute value.
        pageScale = (float) Math.abs(g.getTransform().getScaleX());
        prepareCanvas(g);
        super.drawPage(g, pageSize);
        // The base renderer has no end-of-text callback for the last glyphs on the page, so they
        // stay buffered until this flush.
        flushRun();
    }

    /**
     * While this flag is true, every glyph takes the fallback path with the soft-mask/blend-range
     * warning.
     */
    boolean isTextSuspended() {
        return textSuspended;
    }

    void setTextSuspended(boolean suspended) {
        this.textSuspended = suspended;
    }

    private boolean textSuspended = false;
    /**
     * Copy of the canvas transform taken at page start. currentDevice builds on it.
     */
    private AffineTransform pageFlip = new AffineTransform();
    /**
     * Maps PDF page space to OFD page coordinates. Glyph origins, em sizes and watermark sizes are
     * all derived from it.
     */
    private AffineTransform pageTransform = null;
    /**
     * Operator names already registered, so each replacement processor is added at most once.
     */
    private final Set<String> safeOperators = new HashSet<>();
    /**
     * When non-null, showFontGlyph, fillPath and fillAndStrokePath hand straight to the base
     * renderer with no run or watermark handling.
     */
    private Graphics2D tilingGraphics = null;
    private final PageDrawerParameters parameters;
    /**
     * Tile images cached by pattern hash code and pixel size, so repeated fills of the same
     * pattern at the same size reuse one rendering.
     */
    private final Map<String, BufferedImage> tilingTiles = new HashMap<>();
    /**
     * 平铺底纹装订为整页水印注释的一次性标志：每页只写出第一个水印。
     */
    private boolean watermarkWritten = false;
    /** 本页水印注释所用注释划分编号。 */
    private int annotPageIndex = 0;

    private static final long TILING_MAX_CELLS = 20000;
    /** 底纹单元格缩略图渲染的放大倍数（相对单位缩放 1）。 */
    private static final double TILING_TILE_SCALE = 12.0;
    /**
     * Shared full-page marker with clip key 0 and no Clips element.
     */
    private static final OfdClips FULL_PAGE_CLIPS = new OfdClips(null, 0, true);
    /**
     * Font to OFD id recorded as glyphs join a run. flushRun reads it to set the TextObject font,
     * and prepareCanvas clears it for each page.
     */
    private final Map<PDFont, ST_ID> fontIds = new HashMap<>();

    /**
     * 将平铺底纹单元格内容流渲染为一张缩略图。
     * 在独立 PDDocument 中执行，不影响主渲染流水线。
     *
     * @param p     平铺图样
     * @param scale 像素/单位（决定缩略图清晰度）
     * @return 缩略图，无法渲染时返回 null
     */
    private BufferedImage renderPatternTile(PDTilingPattern p, double scale) {
        // Returns no image for a missing pattern, missing page, or a non-positive scale.
        if (p == null || parameters == null || parameters.getPage() == null || scale <= 0) {
            return null;
        }
        try {
            // The pattern content is read fully first and then wrapped in a new stream owned by
            // the temporary document. The source stream is closed by toByteArray.
            byte[] content = toByteArray(p.getContents());
            try (PDDocument temp = new PDDocument()) {
                // The one-page temporary document uses the pattern's BBox as its page and media
                // box and shares the pattern's resources, so font and image names in the cell
                // content resolve.
                PDPage page = new PDPage(p.getBBox());
                page.setMediaBox(p.getBBox());
                page.setResources(p.getResources());
                page.setContents(new PDStream(temp, new ByteArrayInputStream(content)));
                temp.addPage(page);
                PDFRenderer renderer = new PDFRenderer(temp);
                // PER_INCH = 72f，scale 为像素/单位 → DPI
                float dpi = (float) (scale * 72.0);
                return renderer.renderImageWithDPI(0, dpi);
            }
        } catch (IOException | RuntimeException e) {
            logger.warn("平铺底纹单元渲染失败（{}），已跳过绘制", e.toString());
            return null;
        }
    }

    private static byte[] toByteArray(InputStream in) throws IOException {
        // A null stream yields an empty array, so callers never see null.
        if (in == null) return new byte[0];
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks until read returns 0 or -1. The try-with-resources then closes
            // the input.
            while ((read = s.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private AffineTransform deviceTransform() {
        return currentDevice();
    }

    private AffineTransform currentDevice() {
        // Starts from a copy of pageFlip so the stored field is never changed. A missing state or
        // an identity CTM returns just that copy.
        AffineTransform transform = pageFlip == null ? new AffineTransform() : new AffineTransform(pageFlip);
        PDGraphicsState state = getGraphicsState();
        if (state == null) {
            return transform;
        }
        Matrix ctm = state.getCurrentTransformationMatrix();
        if (ctm == null || isIdentity(ctm)) {
            return transform;
        }
        // Only the linear part of the CTM is appended. Its translation is dropped, so the result
        // maps directions and sizes, not positions.
        AffineTransform linear = new AffineTransform(ctm.getScaleX(), ctm.getShearY(),
                ctm.getShearX(), ctm.getScaleY(), 0, 0);
        transform.concatenate(linear);
        return transform;
    }

    private static boolean isIdentity(Matrix m) {
        // Treats each of the six entries as matching the identity when it is within 1e-6.
        return Math.abs(m.getScaleX() - 1) < 1e-6
                && Math.abs(m.getShearY()) < 1e-6
                && Math.abs(m.getShearX()) < 1e-6
                && Math.abs(m.getScaleY() - 1) < 1e-6
                && Math.abs(m.getTranslateX()) < 1e-6
                && Math.abs(m.getTranslateY()) < 1e-6;
    }

    private AffineTransform currentGlyphTransform() {
        // Returns a fresh copy because callers concatenate onto it.
        return pageTransform == null ? new AffineTransform() : new AffineTransform(pageTransform);
    }

    private void prepareCanvas(Graphics2D g) {
        // Clears everything left over from a previous page, so runs, fonts and the resolver never
        // cross pages.
        pageCanvas = g;
        started = false;
        run = null;
        runFont = null;
        runStyle = null;
        currentResolver = null;
        fontIds.clear();
        pageFlip = new AffineTransform(g.getTransform());
        // PDF 页面空间 → OFD 页面坐标：翻转 y 轴，原点移到页面顶部。
        if (pageBox != null && pageBox.getHeight() > 0 && pageScale > 0) {
            pageTransform = new AffineTransform(pageScale, 0, 0, -pageScale, 0,
                    pageBox.getHeight() * pageScale);
        } else {
            // Without a usable page box or scale, the canvas transform is used as it is.
            pageTransform = new AffineTransform(g.getTransform());
        }
        started = true;
        // Resolves a glyph by registering its font, then decoding the glyph index only for Type0
        // fonts. A font the registrar rejects resolves to null.
        currentResolver = (font, code, pdfGid) -> {
            ST_ID fontId = fontRegistrar.apply(font);
            if (fontId == null) {
                return null;
            }
            int gid = isCidFont(font) ? gidDecoder.decode(font, pdfGid) : pdfGid;
            return new Resolved(fontId, gid, isCidFont(font));
        };
    }

    private GidTracker gidTrackerFor(PDFont font) {
        // Returns the same tracker, possibly null, whatever the font.
        return gidTracker;
    }

    private static int identityGid(PDFont font, int pdfGid) {
        return pdfGid;
    }

    private void registerSafeProcessor(String operatorName) {
        // add returns false for a name already present, so a repeated registration does nothing.
        if (!safeOperators.add(operatorName)) {
            return;
        }
        if ("gs".equals(operatorName)) {
            addOperator(new SafeGraphicsStateProcessor(this));
        } else if ("BDC".equals(operatorName)) {
            addOperator(new SafeMarkedContentProcessor(this));
        }
    }

    @Override
    protected void showFontGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) throws IOException {
    // Inside a tiling rendering, glyphs are drawn by the base renderer directly and the open run
    // is left untouched.
    if (tilingGraphics != null) {
        super.showFontGlyph(textRenderingMatrix, font, code, displacement);
        return;
    }

    PDGraphicsState gs = getGraphicsState();
    // No state or no font: the open run is flushed before the base renderer draws, so earlier text
    // stays in front of this glyph in page order.
    if (gs == null || font == null) {
        flushRun();
        super.showFontGlyph(textRenderingMatrix, font, code, displacement);
        return;
    }

        RenderingMode mode = gs.getTextState().getRenderingMode();
        // The checks run in a fixed order and the first failure decides the recorded warning. The
        // order is: suspension, foreign canvas, font and transform support, glyph index, blend
        // mode, soft mask, then stroke style.
        if (textSuspended) {
            fallback("软掩码或混合模式作用范围内", font, textRenderingMatrix, code, displacement);
            return;
        }
        if (!started || getGraphics() != pageCanvas) {
            fallback("非页面主画布", font, textRenderingMatrix, code, displacement);
            return;
        }
        String reason = unsupportedReason(font, mode, textRenderingMatrix);
        if (reason != null) {
            fallback(reason, font, textRenderingMatrix, code, displacement);
            return;
        }
        // A negative index means the code has no glyph in the font, and there is nothing to write
        // for it.
        int pdfGid = PdfFontHelper.codeToGid(font, code);
        if (pdfGid < 0) {
            fallback("无法取得字形索引", font, textRenderingMatrix, code, displacement);
            return;
        }
        if (gs.getBlendMode() != BlendMode.NORMAL) {
            fallback("非 Normal 混合模式", font, textRenderingMatrix, code, displacement);
            return;
        }
        PDSoftMask softMask = gs.getSoftMask();
        if (softMask != null) {
            fallback("软掩码", font, textRenderingMatrix, code, displacement);
            return;
        }
        String strokeReason = strokeFallbackReason(gs, mode);
        if (strokeReason != null) {
            fallback(strokeReason, font, textRenderingMatrix, code, displacement);
            return;
        }
        // Resolution comes after every style check, so a font is only registered for glyphs that
        // will actually be written as text.
        Resolved resolved = currentResolver == null ? null : currentResolver.resolve(font, code, pdfGid);
        if (resolved == null) {
            fallback("字体不可嵌入", font, textRenderingMatrix, code, displacement);
            return;
        }
        // A null glyph means the text matrix collapses its vertical axis (em near 0), so the glyph
        // has no usable size.
        TextRunBuilder.Glyph glyph = buildGlyph(textRenderingMatrix, font, code, pdfGid, resolved);
        if (glyph == null) {
            fallback("文字矩阵退化", font, textRenderingMatrix, code, displacement);
            return;
        }
        if (glyphRegistrar != null) {
            try {
                // A glyph whose Unicode is empty is registered with -1. Otherwise the first code
                // point of its text is used.
                glyphRegistrar.register(font, code, pdfGid, glyph.unicode.isEmpty() ? -1 : glyph.unicode.codePointAt(0));
            } catch (RuntimeException e) {
                logger.debug("字形使用登记失败：{}", PdfFontHelper.fontName(font), e);
            }
        }

        // buildClips returns a value in every path. The null check keeps the shared full-page
        // marker as the fallback anyway.
        OfdClips clips = buildClips(gs);
        if (clips == null) {
            clips = FULL_PAGE_CLIPS;
        }
        int clipKey = clips.key;
        TextRunBuilder.TextRunStyle style = buildStyle(gs, mode, textRenderingMatrix);
        // A new run starts when any of these differ from the open run: the font object (compared
        // by identity), the clip key, the style, or whether the builder accepts the glyph. The old
        // run is flushed before the new one replaces it.
        if (run == null || runFont != font || runClipKey != clipKey || !runStyle.sameAs(style) || !run.accepts(glyph)) {
            flushRun();
            run = new TextRunBuilder(font, style, pageGraphics);
            runFont = font;
            runStyle = style;
            runClipKey = clipKey;
            runClipFullPage = clips.fullPage;
            runClipElement = clips.clips;
        }
        // A full-page run never gets a Clips element. Otherwise the stored Clips element is set
        // again for each glyph added.
        if (!runClipFullPage) {
            run.setClips(runClipElement);
        }
        run.add(glyph);
        // Recorded per glyph, so flushRun can find the font id for whichever font the run used.
        recordFont(font, resolved.fontId);
    }

    /** 注册注释层字体登记函数（见 {@link #annotationFontRegistrar}）。 */
    void setAnnotationFontRegistrar(BiFunction<PDFont, Set<Integer>, ST_ID> registrar) {
        this.annotationFontRegistrar = registrar;
    }

    private String unsupportedReason(PDFont font, RenderingMode mode, Matrix trm) {
        // Only fonts that PdfFontHelper reports as TrueType-like and that are not Type3 can be
        // written as OFD text. Everything else is drawn as outlines.
        if (font instanceof PDType3Font) {
            return "Type3 字体";
        }
        if (!PdfFontHelper.isTrueTypeLike(font)) {
            return "非 TrueType 轮廓字体";
        }
        String transformReason = transformFallbackReason(font, trm);
        if (transformReason != null) {
            return transformReason;
        }
        // Fill, stroke, fill-and-stroke and invisible modes are supported. Clip modes and the
        // combined clip modes get a reason naming the mode.
        switch (mode) {
            case FILL:
            case STROKE:
            case FILL_STROKE:
            case NEITHER:
                return null;
            default:
                return "文字渲染模式 " + mode;
        }
    }

    private String transformFallbackReason(PDFont font, Matrix trm) {
        // Vertical Type0 fonts are rejected before any matrix test.
        if (font instanceof PDType0Font && ((PDType0Font) font).isVertical()) {
            return "竖排文字";
        }
        if (trm == null) {
            return null;
        }
        AffineTransform trmAwt = new AffineTransform(trm.getScaleX(), trm.getShearY(),
                trm.getShearX(), trm.getScaleY(), 0, 0);
        // The translation of the text matrix is dropped, so n holds only the glyph's linear
        // mapping into OFD page units.
        AffineTransform n = new AffineTransform(pageTransform);
        n.concatenate(trmAwt);
        // Dividing by the page scale removes the page flip and zoom, so a glyph at its natural
        // upright size gives roughly (em, 0, 0, -em).
        double px = pageTransform == null ? 1 : pageTransform.getScaleX();
        double py = pageTransform == null ? 1 : Math.abs(pageTransform.getScaleY());
        double a = n.getScaleX() / px;
        double b = n.getShearY() / px;
        double c = n.getShearX() / py;
        double d = n.getScaleY() / py;
        // em is the length of the glyph's vertical axis. A degenerate axis returns no reason here,
        // and buildGlyph rejects it later.
        double em = Math.hypot(c, d);
        if (em <= 1e-9 || Double.isNaN(em)) {
            return null;
        }
        double tolerance = 1e-3;
        double ux = a / em;
        double uy = b / em;
        double vx = c / em;
        double vy = d / em;
        // Example: a 12-unit font with pageTransform (s,0,0,-s) gives a=12 and d=-12, so u=(1,0)
        // and v=(0,-1). That is upright text, and no reason is returned.
        boolean plain = Math.abs(ux - 1) <= tolerance
                && Math.abs(uy) <= tolerance
                && Math.abs(vx) <= tolerance
                && Math.abs(vy + 1) <= tolerance;
        if (plain) {
            return null;
        }
        // Example: a 90° text matrix (0,12,-12,0) gives b=-12, which exceeds the tolerance, so the
        // glyph is reported as rotated.
        boolean rotated = Math.abs(b) > tolerance || Math.abs(c) > tolerance;
        if (rotated) {
            return "旋转文字";
        }
        // Non-rotated but flipped: a negative x scale (such as -12) or an upward y axis means
        // mirrored text.
        if (a < 0 || d > 0) {
            return "镜像文字";
        }
        return null;
    }

    private TextRunBuilder.TextRunStyle buildStyle(PDGraphicsState gs, RenderingMode mode, Matrix textRenderingMatrix) {
        // Invisible mode gets alpha 0. Otherwise the fill and stroke constants multiply:
        // fill-and-stroke with fill alpha 0.5 and stroke alpha 0.8 gives 0.4, which becomes 102
        // out of 255.
        boolean fill = mode == RenderingMode.FILL || mode == RenderingMode.FILL_STROKE;
        boolean stroke = mode == RenderingMode.STROKE || mode == RenderingMode.FILL_STROKE;
        double alpha = 1.0;
        if (mode == RenderingMode.NEITHER) {
            alpha = 0;
        } else {
            if (fill) {
                alpha *= gs.getNonStrokeAlphaConstant();
            }
            if (stroke) {
                alpha *= gs.getAlphaConstant();
            }
        }
        // Clamped to 0..1 before scaling, so out-of-range alpha constants still yield 0..255.
        int alpha255 = (int) Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        double lineWidth = 0;
        try {
            // The stroke width is scaled by the text matrix's y scaling factor, falling back to 1
            // when that is non-positive or NaN. It is then scaled by the page y scale, so width
            // 0.5 under a 12-unit matrix becomes 6 × |scaleY|.
            double scale = textRenderingMatrix.getScalingFactorY();
            if (scale <= 0 || Double.isNaN(scale)) {
                scale = 1;
            }
            float widthPt = gs.getLineWidth() * (float) scale;
            lineWidth = Math.abs(pageTransform.getScaleY()) * widthPt;
        } catch (RuntimeException e) {
            logger.debug("计算文字描边线宽失败", e);
        }
        return new TextRunBuilder.TextRunStyle(fill, stroke, gs.getNonStrokingColor(), gs.getStrokingColor(), lineWidth, alpha255);
    }

    private String strokeFallbackReason(PDGraphicsState gs, RenderingMode mode) {
        // Only modes that actually stroke are checked.
        if (mode != RenderingMode.STROKE && mode != RenderingMode.FILL_STROKE) {
            return null;
        }
        PDLineDashPattern dash = gs.getLineDashPattern();
        if (dash != null) {
            float[] array = dash.getDashArray();
            // An empty dash array, or a single entry of 0 or less, counts as a solid line.
            // Something like [3 2] is dashed and falls back.
            if (array != null && array.length > 0 && !(array.length == 1 && array[0] <= 0)) {
                return "文字描边使用虚线";
            }
        }
        int cap = gs.getLineCap();
        // Butt (0) and projecting square (2) caps pass. Cap 1 falls back.
        if (cap != 0 && cap != 2) {
            return "文字描边使用圆线帽";
        }
        int join = gs.getLineJoin();
        // Miter (0) and bevel (2) joins pass. Join 1 falls back.
        if (join != 0 && join != 2) {
            return "文字描边使用圆角线接";
        }
        return null;
    }

    private OfdClips buildClips(PDGraphicsState gs) {
        // Every return in this method is a full-page marker with key 0. Text runs are therefore
        // split only by font and style, never by clip.
        Area clipping = gs == null ? null : gs.getCurrentClippingPath();
        if (clipping == null || clipping.isEmpty()) {
            return new OfdClips(null, 0, true);
        }
        deviceTransform();
        if (pageBox == null || pageBox.getWidth() <= 0 || pageBox.getHeight() <= 0) {
            return new OfdClips(null, 0, true);
        }
        Area pageClip = new Area(clipping);
        pageClip.intersect(new Area(pageBox));
        if (pageClip.isEmpty()) {
            return new OfdClips(null, 0, true);
        }
        // The comparison allows 1e-6 of slack, so a clip equal to the page box counts as covering
        // the whole page.
        if (pageClip.getBounds2D().getWidth() >= pageBox.getWidth() - 1e-6
                && pageClip.getBounds2D().getHeight() >= pageBox.getHeight() - 1e-6) {
            return new OfdClips(null, 0, true);
        }
        // 其余剪切区同样按全页处理，文字不写出 Clips。
        return new OfdClips(null, 0, true);
    }

    /** 将剪切区写入 OFD Clips（路径坐标相对剪切区包围盒左上角）。 */
    private void addClip(Clips clips, Area area) {
        // An empty or zero-area region adds nothing.
        Rectangle2D box = area.getBounds2D();
        if (box.getWidth() <= 0 || box.getHeight() <= 0) {
            return;
        }
        StringBuilder data = new StringBuilder();
        // Coordinates are written relative to the region's bounding box, whose page position goes
        // into the path Boundary.
        PathIterator it = area.getPathIterator(null);
        double[] c = new double[6];
        double firstX = 0, firstY = 0;
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                // Remembers the sub-path start so that a closing line back to it can be skipped
                // below.
                case PathIterator.SEG_MOVETO:
                    firstX = c[0] - box.getMinX();
                    firstY = c[1] - box.getMinY();
                    data.append("M ").append(fmt(firstX)).append(' ').append(fmt(firstY)).append(' ');
                    break;
                case PathIterator.SEG_LINETO:
                    // 跳过回到子路径起点的线段，闭合由末尾的 C 完成。
                    if (!(Math.abs((c[0] - box.getMinX()) - firstX) <= 1e-6
                            && Math.abs((c[1] - box.getMinY()) - firstY) <= 1e-6)) {
                        data.append("L ").append(fmt(c[0] - box.getMinX())).append(' ')
                                .append(fmt(c[1] - box.getMinY())).append(' ');
                    }
                    break;
                // Quadratic segments are written as Q with a control point and an end point.
                case PathIterator.SEG_QUADTO:
                    data.append('Q').append(' ')
                            .append(fmt(c[0] - box.getMinX())).append(' ')
                            .append(fmt(c[1] - box.getMinY())).append(' ')
                            .append(fmt(c[2] - box.getMinX())).append(' ')
                            .append(fmt(c[3] - box.getMinY())).append(' ');
                    break;
                case PathIterator.SEG_CUBICTO:
                    // Cubic segments are written as B with two control points and an end point.
                    data.append('B').append(' ')
                            .append(fmt(c[0] - box.getMinX())).append(' ')
                            .append(fmt(c[1] - box.getMinY())).append(' ')
                            .append(fmt(c[2] - box.getMinX())).append(' ')
                            .append(fmt(c[3] - box.getMinY())).append(' ')
                            .append(fmt(c[4] - box.getMinX())).append(' ')
                            .append(fmt(c[5] - box.getMinY())).append(' ');
                    break;
                default:
                    break;
            }
            it.next();
        }
        // A region with no segments writes no clip.
        if (data.length() == 0) {
            return;
        }
        // A single C closes the last sub-path.
        data.append("C ");
        CT_Path clipPath = new CT_Path()
                .setAbbreviatedData(new AbbreviatedData(AbbreviatedData.parse(data.toString().trim())))
                .setFill(true)
                .setStroke(false);
        // Boundary values are rounded to three decimals, so 12.34567 becomes 12.346.
        clipPath.setBoundary(new ST_Box(Math.round(box.getMinX() * 1000.0) / 1000.0,
                Math.round(box.getMinY() * 1000.0) / 1000.0,
                Math.round(box.getWidth() * 1000.0) / 1000.0,
                Math.round(box.getHeight() * 1000.0) / 1000.0));
        clipPath.setObjID(pageGraphics.newObjectId());
        org.zallero.core.pageDescription.clips.Area ofdArea =
                new org.zallero.core.pageDescription.clips.Area().setClipObj(clipPath);
        clips.addClip(new CT_Clip().addArea(ofdArea));
    }

    private ST_ID newObjectId() {
        return pageGraphics.newObjectId();
    }

    private static String fmt(double v) {
        // Formats to three decimals with a dot in every locale, then trims zeros: 1.500 becomes
        // "1.5" and 2.000 becomes "2".
        String t = String.format(Locale.ROOT, "%.3f", v);
        return t.contains(".") ? t.replaceAll("0+$", "").replaceAll("\\.$", "") : t;
    }

    /**
     * Clip decision for one glyph. key separates runs, clips is the OFD Clips element, and
     * fullPage means no Clips is written.
     */
    private static final class OfdClips {
        final Clips clips;
        final int key;
        final boolean fullPage;

        OfdClips(Clips clips, int key) {
            this(clips, key, false);
        }

        OfdClips(Clips clips, int key, boolean fullPage) {
            this.clips = clips;
            this.key = key;
            this.fullPage = fullPage;
        }
    }

    private TextRunBuilder.Glyph buildGlyph(Matrix trm, PDFont font, int code, int pdfGid, Resolved resolved) {
        // Combines the full text rendering matrix, including translation, with the page transform,
        // so the translation of n is the glyph origin in OFD page coordinates.
        AffineTransform trmAwt = new AffineTransform(trm.getScaleX(), trm.getShearY(), trm.getShearX(),
                trm.getScaleY(), trm.getTranslateX(), trm.getTranslateY());
        AffineTransform n = currentGlyphTransform();
        n.concatenate(trmAwt);
        double originX = n.getTranslateX();
        double originY = n.getTranslateY();
        // em is the length of the glyph's vertical axis. For example, a 12-unit font on a page
        // scaled by s gives em = 12s.
        double em = Math.hypot(n.getShearX(), n.getScaleY());
        if (em <= 1e-9 || Double.isNaN(em)) {
            return null;
        }
        // Divides the linear part by em, so the run receives a size-free direction matrix plus em
        // as the font size.
        double sx = n.getScaleX() / em;
        double sy = n.getShearY() / em;
        double shx = n.getShearX() / em;
        double shy = n.getScaleY() / em;
        AffineTransform linear = new AffineTransform(sx, sy, shx, shy, 0, 0);
        String unicode = resolveUnicode(font, code);
        // glyphBox scales font units by em itself, so the matrix is the normalised linear part
        // placed at the origin.
        AffineTransform glyphMatrix = new AffineTransform(sx, sy, shx, shy,
                n.getTranslateX(), n.getTranslateY());
        // 字形包围盒（页面坐标），取不到时为 null。
        Rectangle2D box = glyphBox(font, pdfGid, glyphMatrix, em);
        // Example: ascent 800 with 1000 units per em and em 12 gives an ascent of 9.6 page units.
        float upem = PdfFontHelper.unitsPerEm(font);
        float[] metrics = PdfFontHelper.verticalMetrics(font);
        // A zero or negative units-per-em falls back to 1000 so the division is defined.
        double k = em / (upem > 0 ? upem : 1000);
        double ascent = Math.abs(metrics[0]) * k;
        double descent = Math.abs(metrics[1]) * k;
        return new TextRunBuilder.Glyph(unicode, resolved.gid, originX, originY, em, linear, box,
                ascent, descent);
    }

    private Rectangle2D glyphBox(PDFont font, int gid, AffineTransform n, double em) {
        try {
            // A missing outline box returns null. Any runtime error also returns null and is only
            // logged.
            float[] bb = PdfFontHelper.gidBBox(font, gid);
            if (bb == null) {
                return null;
            }
            // Font units are scaled by em over units-per-em, so a box edge at 500 units with em 12
            // and 1000 units per em sits at 6.
            double k = em / PdfFontHelper.unitsPerEm(font);
            double x1 = bb[0] * k;
            double y1 = bb[1] * k;
            double x2 = bb[2] * k;
            double y2 = bb[3] * k;
            // All four corners are transformed, so the page-space box still encloses the glyph
            // when the matrix shears or flips.
            Point2D p1 = n.transform(new Point2D.Double(x1, y1), null);
            Point2D p2 = n.transform(new Point2D.Double(x2, y2), null);
            Point2D p3 = n.transform(new Point2D.Double(x1, y2), null);
            Point2D p4 = n.transform(new Point2D.Double(x2, y1), null);
            double minX = Math.min(Math.min(p1.getX(), p2.getX()), Math.min(p3.getX(), p4.getX()));
            double minY = Math.min(Math.min(p1.getY(), p2.getY()), Math.min(p3.getY(), p4.getY()));
            double maxX = Math.max(Math.max(p1.getX(), p2.getX()), Math.max(p3.getX(), p4.getX()));
            double maxY = Math.max(Math.max(p1.getY(), p2.getY()), Math.max(p3.getY(), p4.getY()));
            return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        } catch (RuntimeException e) {
            logger.debug("计算字形包围盒失败：{} gid={}", PdfFontHelper.fontName(font), gid, e);
            return null;
        }
    }

    private String resolveUnicode(PDFont font, int code) {
        // Tries the font's ToUnicode mapping first, then the glyph name. When both are empty, a
        // warning is recorded and the run gets the placeholder text.
        String uni = PdfFontHelper.toUnicode(font, code);
        if (uni != null && !uni.isEmpty()) {
            return uni;
        }
        uni = PdfFontHelper.unicodeFromGlyphName(font, code);
        if (uni != null && !uni.isEmpty()) {
            return uni;
        }
        warnings.record("缺少 ToUnicode", PdfFontHelper.fontName(font), pageNumber);
        return TextRunBuilder.PLACEHOLDER;
    }

    private void recordFont(PDFont font, ST_ID fontId) {
        fontIds.put(font, fontId);
    }

    void flushRun() {
        // Nothing is pending, so nothing is written.
        if (run == null) {
            return;
        }
        TextRunBuilder current = run;
        PDFont font = runFont;
        // State is cleared before building, so a failure while building cannot leave a stale run
        // behind.
        run = null;
        runFont = null;
        runStyle = null;
        runClipKey = 0;
        runClipFullPage = false;
        runClipElement = null;
        // An empty builder produces no object.
        if (current.size() == 0) {
            return;
        }
        ST_ID fontId = fontIds.get(font);
        try {
            // Object id, CID flag and tracker are passed in. The font reference is set only when
            // the run's font was recorded.
            TextObject text = current.build(pageGraphics.newObjectId(), isCidFont(font), gidTrackerFor(font));
            if (fontId != null) {
                text.setFont(fontId.ref());
            }
            pageGraphics.appendPageBlock(text);
        } catch (RuntimeException e) {
            logger.warn("构造文字对象失败，第 {} 页文字已按路径回退：{}，原因={}",
                    pageNumber, PdfFontHelper.fontName(font), e.toString());
        }
    }

    private void fallback(String reason, PDFont font, Matrix trm, int code, Vector disp) throws IOException {
        // Flushing before the base renderer draws the outline keeps earlier text ahead of this
        // glyph in page order.
        warnings.record(reason, PdfFontHelper.fontName(font), pageNumber);
        flushRun();
        super.showFontGlyph(trm, font, code, disp);
    }

    private static boolean isCidFont(PDFont font) {
        // Only Type0 fonts count as CID fonts. Their glyph indices go through the GID decoder.
        return font instanceof PDType0Font;
    }

    @FunctionalInterface
    public interface GlyphUsageRegistrar {
        void register(PDFont font, int code, int pdfGid, int unicode);
    }

    @FunctionalInterface
    interface GlyphResolver {
        Resolved resolve(PDFont font, int code, int pdfGid);
    }

    @FunctionalInterface
    interface GidDecoder {
        int decode(PDFont font, int pdfGid);
    }

    @FunctionalInterface
    interface GidTracker {
        void track(PDFont font, Element glyph, ST_Array glyphs);
    }

    @Override
    public void fillPath(int windingRule) throws IOException {
        // Inside a tiling rendering, fills go straight to the base renderer.
        if (tilingGraphics != null) {
            super.fillPath(windingRule);
            return;
        }
        // Flushing before any paint keeps pending text ahead of this shape in page order. The
        // other paint overrides below do the same for the same reason.
        flushRun();
        if (skipInvisiblePaint(false)) {
            return;
        }
        if (fillTilingPattern(windingRule)) {
            return;
        }
        super.fillPath(windingRule);
    }

    /**
     * 不透明度接近零的绘制直接跳过，不落页。
     */
    private boolean skipInvisiblePaint(boolean stroke) {
        // Without a graphics state, nothing is skipped.
        PDGraphicsState gs = getGraphicsState();
        if (gs == null) {
            return false;
        }
        double fillAlpha = gs.getNonStrokeAlphaConstant();
        double strokeAlpha = gs.getAlphaConstant();
        // When both constants are at or below 1e-6, the paint is skipped whichever side is asked
        // for.
        if (fillAlpha <= 1e-6 && strokeAlpha <= 1e-6) {
            return true;
        }
        // Otherwise only the side being painted is tested. A stroke with alpha 0 is skipped even
        // if the fill alpha is 1.
        return (stroke ? strokeAlpha : fillAlpha) <= 1e-6;
    }

    /**
     * 平铺图样填充：不在页面内容中绘制，改为写出整页水印注释。
     *
     * @return 已处理（写出水印或判定无需填充）返回 true，非平铺填充返回 false
     */
    private boolean fillTilingPattern(int windingRule) throws IOException {
        PDGraphicsState gs = getGraphicsState();
        if (gs == null) {
            return false;
        }
        // A fill whose colour is not a tiling pattern returns false, and the caller paints it
        // normally.
        PDTilingPattern tiling = currentTilingPattern(gs);
        if (tiling == null) {
            return false;
        }
        java.awt.geom.Area clip = gs.getCurrentClippingPath();
        java.awt.geom.Area path = new java.awt.geom.Area(getLinePath());
        // An empty path, or one that vanishes under the current clip, counts as handled, so
        // nothing is painted.
        if (path.isEmpty()) {
            return true;
        }
        path.intersect(clip);
        if (path.isEmpty()) {
            return true;
        }
        Rectangle2D visible = path.getBounds2D();
        // The visible rectangle is only used to decide whether anything shows inside the page.
        if (pageBox != null) {
            visible = visible.createIntersection(pageBox);
        }
        if (visible.getWidth() <= 0 || visible.getHeight() <= 0) {
            return true;
        }

        // The unclipped-to-page path bounds are passed on. paintTiling returns true in every case,
        // so a tiling fill never reaches the base renderer.
        return paintTiling(tiling, path.getBounds2D());
    }

    /**
     * 将平铺底纹装订为 OFD 注释对象（水印）。
     * 提取 PDF 平铺图样的单元格文字为 TextObject 放入图样单元内容，并配置
     * 注释参数（Step/Rotate/HorizontalAlign/VerticalAlign）。
     *
     * @param tiling 平铺图样
     * @param area   填充区域
     * @return 始终返回 true
     */
    private boolean paintTiling(PDTilingPattern tiling, Rectangle2D area) {
        try {
            // A pattern that cannot be mapped still counts as handled, and nothing is painted for
            // it.
            CT_Pattern pattern = buildOfdPattern(tiling);
            if (pattern == null) {
                return true;
            }
            writeWatermarkAnnot(pattern, area);
        } catch (RuntimeException | IOException e) {
            logger.warn("水印注释写出失败，已跳过：{}", e.toString());
        }
        return true;
    }

    /**
     * 将 PDF 平铺图样映射为 OFD CT_Pattern。
     * 变换矩阵取图样矩阵，线性部分按首列长度归一化。
     *
     * @param tiling 平铺图样
     * @return OFD 平铺图样，不可用时返回 null
     */
    private CT_Pattern buildOfdPattern(PDTilingPattern tiling) {
        // Requires the output graphics and a BBox with positive size.
        if (tiling == null || pageGraphics == null) {
            return null;
        }
        PDRectangle bbox = tiling.getBBox();
        if (bbox == null || bbox.getWidth() <= 0 || bbox.getHeight() <= 0) {
            return null;
        }
        CT_Pattern pattern = new CT_Pattern();
        pattern.setWidth(bbox.getWidth());
        pattern.setHeight(bbox.getHeight());
        // A non-positive step defaults to the cell size, and a step smaller than the cell is
        // raised to it. For example, a 50-wide cell with step 30 or 0 gets step 50.
        double xStep = tiling.getXStep() > 0 ? tiling.getXStep() : bbox.getWidth();
        double yStep = tiling.getYStep() > 0 ? tiling.getYStep() : bbox.getHeight();
        pattern.setXStep(Math.max(xStep, bbox.getWidth()));
        pattern.setYStep(Math.max(yStep, bbox.getHeight()));
        Matrix pm = tiling.getMatrix();
        if (pm != null) {
            // The linear part is divided by the length of its first column while the translation
            // is kept. (2,0,0,2,10,20) becomes (1,0,0,1,10,20).
            double norm = Math.hypot(pm.getScaleX(), pm.getShearY());
            if (norm <= 0 || Double.isNaN(norm)) {
                norm = 1;
            }
            pattern.setCTM(new ST_Array(nzValue(pm.getScaleX() / norm),
                    nzValue(pm.getShearY() / norm),
                    nzValue(pm.getShearX() / norm),
                    nzValue(pm.getScaleY() / norm),
                    nzValue(pm.getTranslateX()),
                    nzValue(pm.getTranslateY())));
        }
        CellContent cellContent = new CellContent();
        // The cell gets real text when its content can be parsed. Otherwise it gets a rendered
        // thumbnail image, and if both fail the cell content is empty.
        TextObject cellText = buildCellTextObject(tiling);
        if (cellText != null) {
            cellContent.addPageBlock(cellText);
        } else {
            ST_ID thumbnail = buildCellThumbnail(tiling);
            if (thumbnail != null) {
                cellContent.setThumbnail(thumbnail.ref());
            }
        }
        pattern.setCellContent(cellContent);
        return pattern;
    }

    /**
     * 解析底纹单元格内容流，将文字转为 OFD TextObject（供 CellContent 使用）。
     * 不可用时返回 null，调用方降级为缩略图。
     *
     * @param tiling 平铺图样
     * @return TextObject，无文字或解析失败时 null
     */
    private TextObject buildCellTextObject(PDTilingPattern tiling) {
        if (tiling == null || tiling.getResources() == null) {
            return null;
        }
        try {
            // Parses the cell content stream with regular expressions rather than the full
            // content-stream engine.
            CellTextCollector collector = new CellTextCollector(tiling.getResources());
            collector.collect(toByteArray(tiling.getContents()));

            // A cell with no recognised text returns null so the caller falls back to the
            // thumbnail.
            if (collector.text.length() == 0) {
                return null;
            }
            TextObject textObject = new TextObject(pageGraphics.newObjectId());
            double bw = tiling.getBBox().getWidth();
            double bh = tiling.getBBox().getHeight();
            // Boundary is the full cell. The text is placed at x 0 on the parsed baseline.
            textObject.setBoundary(new ST_Box(0, 0, bw, bh));
            textObject.setSize(collector.fontSize);
            TextCode code = new TextCode();
            code.setContent(collector.text.toString());
            code.setCoordinate(0, collector.baselineY);
            // 逐字 DeltaX
            if (collector.advances.size() > 1) {
                Double[] dx = new Double[collector.advances.size() - 1];
                for (int i = 0; i < dx.length; i++) {
                    dx[i] = collector.advances.get(i);
                }
                code.setDeltaX(new ST_Array(dx));
            }
            textObject.addTextCode(code);

            // 收集文字码点，按码点子集登记字体。
            Set<Integer> cellUnicodes = new LinkedHashSet<>();
            for (int[] pair : collector.glyphs) {
                if (pair[2] >= 0) {
                    cellUnicodes.add(pair[2]);
                }
            }

            // Prefers the annotation registrar, which gets the code points. Otherwise the main
            // registrar is used.
            ST_ID fontId = annotationFontRegistrar != null
                    ? annotationFontRegistrar.apply(collector.font, cellUnicodes)
                    : fontRegistrar.apply(collector.font);
            // 单元资源中的字体无法登记时，回退到页面资源中的同名字体。
            if (fontId == null) {
                // Retries with a page font of the same name when the cell's own font cannot be
                // registered. The identity check avoids retrying the very same object.
                PDFont pageSibling = findPageFontByName(collector.font.getName());
                if (pageSibling != null && pageSibling != collector.font) {
                    fontId = annotationFontRegistrar != null
                            ? annotationFontRegistrar.apply(pageSibling, cellUnicodes)
                            : fontRegistrar.apply(pageSibling);
                }
            }
            if (fontId != null) {
                textObject.setFont(fontId.ref());
            }
            // 本次写出的字形使用登记
            if (glyphRegistrar != null) {
                for (int[] pair : collector.glyphs) {
                    glyphRegistrar.register(collector.font, pair[0], pair[1], pair[2]);
                }
            }
            // 只设填充模式，不设填充颜色。
            textObject.setFill(true);
            textObject.setStroke(false);
            // Example: alpha 0.5 rounds to 128 and is written. Full opacity (255) leaves the
            // attribute out.
            int alpha255 = Math.round((float) (collector.alpha * 255.0));
            if (alpha255 < 255 && alpha255 >= 0) {
                textObject.setAlpha(alpha255);
            }
            return textObject;
        } catch (IOException | RuntimeException e) {
            logger.debug("底纹单元文字解析失败，退回缩略图：{}", e.toString());
            return null;
        }
    }

    /**
     * 在当前页面资源中按字体名查找字体，用于底纹文字回退为页面资源字体。
     * 递归进入页面资源中的 Form XObject。
     */
    private PDFont findPageFontByName(String fontName) {
        // Returns nothing when there is no name or no page to search.
        if (fontName == null || parameters == null || parameters.getPage() == null) {
            return null;
        }
        try {
            return findFontInResources(parameters.getPage().getResources(), fontName);
        } catch (IOException | RuntimeException e) {
            logger.debug("在页面资源中查找字体失败：{}", e.toString());
            return null;
        }
    }

    /** 在资源及其嵌套 Form XObject 的资源中递归查找指定字体名。 */
    private PDFont findFontInResources(PDResources resources, String fontName) throws IOException {
        if (resources == null || fontName == null) {
            return null;
        }
        // Searches depth-first: this resources dictionary's fonts first, then each form XObject's
        // resources, returning the first font whose name matches.
        for (COSName name : resources.getFontNames()) {
            PDFont font = resources.getFont(name);
            if (font != null && fontName.equals(font.getName())) {
                return font;
            }
        }
        for (COSName xobjectName : resources.getXObjectNames()) {
            PDXObject xobject = resources.getXObject(xobjectName);
            if (xobject instanceof PDFormXObject) {
                PDFont found = findFontInResources(((PDFormXObject) xobject).getResources(), fontName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Holds what one pass over a cell content stream extracts: the text, per-character advances,
     * the font, size, baseline, glyph triples and fill alpha.
     */
    private final class CellTextCollector {
        private final PDResources resources;
        /** 单元格累积文字。 */
        private final StringBuilder text = new StringBuilder();
        /** 逐字步进。 */
        private final List<Double> advances = new ArrayList<>();
        /** 当前字体。 */
        private PDFont font;
        /** 当前字号。 */
        private double fontSize = 0;
        /** 基线 y 坐标。 */
        private double baselineY = 0;
        /** PDF code/gid/Unicode。 */
        private final List<int[]> glyphs = new ArrayList<>();
        /** 填充透明度。 */
        private double alpha = 1.0;

        CellTextCollector(PDResources resources) {
            this.resources = resources;
        }

        void collect(byte[] content) throws IOException {
            String cs = new String(content, StandardCharsets.ISO_8859_1);
            // Only the first font selection is used. For example "/F1 12 Tf" sets font F1 from the
            // cell resources at size 12.
            Matcher tf = Pattern.compile("/([A-Za-z0-9]+)\\s+([0-9.]+)\\s+Tf").matcher(cs);
            if (tf.find()) {
                font = resources.getFont(COSName.getPDFName(tf.group(1)));
                fontSize = Double.parseDouble(tf.group(2));
            }
            // Only the first Td is read, and its absolute y becomes the baseline.
            Matcher td = Pattern.compile("([-0-9.]+)\\s+([-0-9.]+)\\s+Td").matcher(cs);
            if (td.find()) {
                baselineY = Math.abs(Double.parseDouble(td.group(2)));
            }
            // Only the first TJ array is read. Its hex strings are taken as two-byte codes.
            Matcher tj = Pattern.compile("\\[([^\\]]*)\\]\\s*TJ").matcher(cs);
            if (tj.find()) {
                Matcher h = Pattern.compile("<([0-9A-Fa-f]+)>").matcher(tj.group(1));
                while (h.find()) {
                    appendCode(h.group(1));
                }
                // Each numeric entry of the array subtracts n/1000 × fontSize from the last
                // advance, once at least two advances exist. With n = -250 and size 10, that
                // advance grows by 2.5.
                Matcher kern = Pattern.compile("(?<!<)(-?[0-9.]+)(?!>)").matcher(tj.group(1));
                while (kern.find() && advances.size() > 1) {
                    int idx = advances.size() - 1;
                    advances.set(idx, advances.get(idx)
                            - Double.parseDouble(kern.group(1)) / 1000.0 * fontSize);
                }
            } else {
                // Without a TJ array, the first hex string shown with Tj is used instead.
                Matcher tjs = Pattern.compile("<([0-9A-Fa-f]+)>\\s*Tj").matcher(cs);
                if (tjs.find()) {
                    appendCode(tjs.group(1));
                }
            }
            // 填充透明度：同时查单元资源与页面资源中的 ExtGState。
            Matcher gsName = Pattern.compile("/([A-Za-z0-9]+)\\s+gs").matcher(cs);
            // Tries each named graphics state in order and stops at the first one that yields an
            // alpha below 1.
            while (gsName.find() && alpha >= 1.0) {
                Double ca = lookupAlpha(resources, gsName.group(1));
                if (ca != null) {
                    alpha = ca;
                }
            }
        }

        /**
         * Looks in the cell resources and then the page resources. In each, it tries the parsed
         * ExtGState first and then the raw ExtGState dictionary's ca entry.
         */
        private Double lookupAlpha(PDResources res, String gsKey) {
            COSName key = COSName.getPDFName(gsKey);
            for (PDResources probe : new PDResources[]{res,
                    parameters != null && parameters.getPage() != null
                            ? parameters.getPage().getResources() : null}) {
                if (probe == null) {
                    continue;
                }
                try {
                    PDExtendedGraphicsState egs = probe.getExtGState(key);
                    Float ca = egs == null ? null : egs.getNonStrokingAlphaConstant();
                    if (ca != null) {
                        return (double) ca;
                    }
                    COSDictionary raw = probe.getCOSObject();
                    if (raw == null) {
                        continue;
                    }
                    COSDictionary gsDict = raw.getCOSDictionary(COSName.EXT_G_STATE);
                    if (gsDict == null) {
                        continue;
                    }
                    COSBase base = gsDict.getDictionaryObject(key);
                    // Indirect references are resolved before the dictionary check.
                    if (base instanceof COSObject) {
                        base = ((COSObject) base).getObject();
                    }
                    if (!(base instanceof COSDictionary)) {
                        continue;
                    }
                    COSNumber num = (COSNumber) ((COSDictionary) base).getDictionaryObject(COSName.getPDFName("ca"));
                    if (num == null) {
                        continue;
                    }
                    return (double) num.floatValue();
                } catch (RuntimeException e) {
                    logger.debug("读取底纹单元透明度失败：{}", e.toString());
                }
            }
            return null;
        }

        private void appendCode(String hex) throws IOException {
            // Codes are read as four hex digits each. A string whose length is not a multiple of
            // 4, or a missing font, adds nothing.
            if (font == null || hex.length() % 4 != 0) {
                return;
            }
            for (int i = 0; i < hex.length(); i += 4) {
                // Example: "00410042" yields codes 0x0041 and 0x0042.
                int code = Integer.parseInt(hex.substring(i, i + 4), 16);
                String uni = PdfFontHelper.toUnicode(font, code);
                int gid = -1;
                try {
                    gid = PdfFontHelper.codeToGid(font, code);
                } catch (RuntimeException e) {
                    logger.debug("底纹单元字形索引解析失败：{}", e.toString());
                }
                glyphs.add(new int[]{code, gid,
                        (uni == null || uni.isEmpty()) ? -1 : uni.codePointAt(0)});
                // Missing Unicode is stored as -1 in the glyph triple and shown as the placeholder
                // in the text.
                text.append(uni == null || uni.isEmpty() ? TextRunBuilder.PLACEHOLDER : uni);
                // 取字宽失败时以字号作为步进
                try {
                    // The advance is the text width in thousandths of an em times the font size:
                    // width 500 at size 10 gives 5.
                    advances.add(font.getStringWidth(uni == null ? "" : uni) / 1000.0 * fontSize);
                } catch (IOException | RuntimeException e) {
                    advances.add(fontSize);
                }
            }
        }
    }

    /**
     * 将底纹单元渲染为缩略图，登记为图像资源并返回引用。
     */
    private ST_ID buildCellThumbnail(PDTilingPattern tiling) {
        try {
            // The cell is rendered at a fixed zoom and the resulting image is registered as a page
            // image resource.
            BufferedImage tile = renderPatternTile(tiling, TILING_TILE_SCALE);
            return tile == null ? null : pageGraphics.addImageResource(tile);
        } catch (IOException | RuntimeException e) {
            logger.debug("底纹单元缩略图生成失败：{}", e.toString());
            return null;
        }
    }

    /**
     * 将水印 CT_Pattern 写出为一个 OFD PathObject + Annot/Watermark 注释。
     * PathObject 为以页面中心为中心、边长等于页面对角线的正方形，以 CT_Pattern
     * 作为填充色。仅写出第一个水印。
     */
    private void writeWatermarkAnnot(CT_Pattern pattern, Rectangle2D area) throws IOException {
        // Only the first successful watermark per drawer is written.
        if (watermarkWritten) {
            return;
        }
        OFDDir ofdDir = pageGraphics.getOfdDir();
        Document document = pageGraphics.getDocument();
        if (ofdDir == null || document == null) {
            return;
        }
        // The page size is converted to OFD units through pageTransform. The y scale is negative,
        // hence the minus sign. Without a page box, 210 by 297 is used.
        double w = pageBox != null ? pageBox.getWidth() * pageTransform.getScaleX() : 210.0;
        double h = pageBox != null ? -pageBox.getHeight() * pageTransform.getScaleY() : 297.0;
        // A square with the page diagonal as its side, centred on the page, covers the page at any
        // rotation. For w 3 and h 4, the side is 5 and the origin is (-1, -0.5).
        double side = Math.hypot(w, h);
        ST_Box pageBoundary = new ST_Box((w - side) / 2.0, (h - side) / 2.0, side, side);

        PathObject path = new PathObject(pageGraphics.newObjectId());
        path.setBoundary(pageBoundary);
        path.setFill(true);
        path.setStroke(false);
        path.addAttribute("BlendMode", "Normal");
        FillColor fill = new FillColor();
        fill.setColor(pattern);
        path.setFillColor(fill);
        org.zallero.core.graph.pathObj.AbbreviatedData data =
                new org.zallero.core.graph.pathObj.AbbreviatedData();
        // The square path is drawn in the object's own coordinates, from (0,0) to (side,side).
        data.moveTo(0, 0).lineTo(side, 0).lineTo(side, side).lineTo(0, side).C();
        path.setAbbreviatedData(data);

        Appearance appearance = new Appearance(pageBoundary);
        appearance.addPageBlock(path);

        Annot annot = new Annot();
        annot.setID(pageGraphics.newObjectId());
        annot.setType(AnnotType.Watermark);
        annot.setSubtype("Watermark");
        annot.setAppearance(appearance);
        annot.setPrint(true);

        AffineTransform patternMatrix = new AffineTransform();
        if (pattern.getCTM() != null) {
            String[] m = pattern.getCTM().toString().trim().split("\\s+");
            if (m.length >= 6) {
                patternMatrix = new AffineTransform(
                        Double.parseDouble(m[0]), Double.parseDouble(m[1]),
                        Double.parseDouble(m[2]), Double.parseDouble(m[3]),
                        Double.parseDouble(m[4]), Double.parseDouble(m[5]));
            }
        }
        // 步进取单元宽高，按页面缩放换算为毫米。
        double matrixScale = 1.0;
        // The step is the cell size times the page's y scale. A 50-unit cell with scale 0.5 gives
        // "25 25".
        double toMm = Math.abs(pageTransform.getScaleY());
        double widthMm = pattern.getWidth() * matrixScale * toMm;
        double heightMm = pattern.getHeight() * matrixScale * toMm;
        annot.addParameter("Step", formatNumber(widthMm) + " " + formatNumber(heightMm));
        annot.addParameter("Rotate", "0");
        annot.addParameter("RotateMode", "Angle");
        annot.addParameter("Scale", "1");
        annot.addParameter("HorizontalAlign", "AlignCenter");
        annot.addParameter("VerticalAlign", "AlignCenter");
        annot.addParameter("sw_printable", "true");

        // 写出本页注释文件
        PageAnnot pageAnnot = new PageAnnot();
        pageAnnot.addAnnot(annot);
        // Uses the default document directory's annotation folder, creating it when it does not
        // exist.
        DocDir docDir = ofdDir.obtainDocDefault();
        AnnotsDir annotsDir = docDir.obtainAnnots();
        // 注册注释索引：保留此前各页的索引，本页写入下一个注释分页编号。
        Annotations annotations = annotsDir.getAnnotations();
        // The new page entry's index equals the number of pages already listed, so the first
        // watermark goes to Page_0 and earlier entries are kept.
        annotPageIndex = annotations.getPages().size();
        PageDir annotPageDir = annotsDir.obtainByIndex(annotPageIndex);
        annotPageDir.setPageAnnot(pageAnnot);
        AnnPage annPage = new AnnPage();
        annPage.setPageID(pageGraphics.pageID);
        annPage.setFileLoc(new ST_Loc("Page_" + annotPageIndex + "/" + "Annotation.xml"));
        annotations.addPage(annPage);
        annotsDir.setAnnotations(annotations);
        // The document points at the annotation index, and this method writes that index to disk
        // right away.
        document.setAnnotations(new ST_Loc("Annots/Annotations.xml"));

        // 落盘 Annotations.xml
        Path annotsDirPath = Paths.get(docDir.getSysAbsPath(), "Annots");
        Files.createDirectories(annotsDirPath);
        OutputFormat annotsFormat = OutputFormat.createPrettyPrint();
        annotsFormat.setEncoding("UTF-8");
        // Writes the pretty-printed index as UTF-8. The writer is closed only after a successful
        // write.
        XMLWriter annotsWriter = new XMLWriter(
                Files.newOutputStream(annotsDirPath.resolve("Annotations.xml")), annotsFormat);
        annotsWriter.write(annotations);
        annotsWriter.close();

        watermarkWritten = true;
    }

    private static double nzValue(double v) {
        // Values below 1e-12 in magnitude become exactly 0.
        return Math.abs(v) < 1e-12 ? 0 : v;
    }

    private static String formatNumber(Double v) {
        if (v == null) {
            return "0";
        }
        // Rounds half-up to four decimals and drops trailing zeros: 12.5 gives "12.5" and 10.0
        // gives "10".
        return new BigDecimal(v.doubleValue()).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private PDTilingPattern currentTilingPattern(PDGraphicsState gs) {
        PDColor color = gs.getNonStrokingColor();
        // Only a non-stroking colour that names a pattern can select a tiling pattern.
        if (color == null || color.getPatternName() == null || parameters == null) {
            return null;
        }
        try {
            // Looks up the page resources first, then searches the resources currently in use,
            // including nested forms. A shading pattern found either way returns null.
            PDAbstractPattern pattern = parameters.getPage().getResources().getPattern(color.getPatternName());
            if (pattern == null) {
                pattern = findPattern(getResources(), color.getPatternName());
            }
            return pattern instanceof PDTilingPattern ? (PDTilingPattern) pattern : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Depth-first search through form XObjects. Errors end the search with null.
     */
    private PDAbstractPattern findPattern(PDResources resources, COSName name) {
        if (resources == null || name == null) {
            return null;
        }
        try {
            PDAbstractPattern pattern = resources.getPattern(name);
            if (pattern != null) {
                return pattern;
            }
            for (COSName xobjectName : resources.getXObjectNames()) {
                PDXObject xobject = resources.getXObject(xobjectName);
                if (xobject instanceof PDFormXObject) {
                    PDAbstractPattern found = findPattern(((PDFormXObject) xobject).getResources(), name);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private TexturePaint tilingPaint(PDTilingPattern tiling, Rectangle2D area) {
        if (pageGraphics == null || pageTransform == null || parameters == null) {
            return null;
        }
        try {
            Matrix pm = tiling.getMatrix();
            // Maps one pattern unit into OFD page units, without translation.
            AffineTransform unit = new AffineTransform(pm.getScaleX(), pm.getShearY(),
                    pm.getShearX(), pm.getScaleY(), 0, 0);
            AffineTransform toPage = new AffineTransform(pageTransform);
            unit.preConcatenate(toPage);
            double scale = Math.hypot(unit.getScaleX(), unit.getShearY());
            double xStep = tiling.getXStep();
            double yStep = tiling.getYStep();
            if (scale <= 0 || !(xStep > 0) || !(yStep > 0)) {
                return null;
            }
            // The tile's pixel size is the step times the unit length. For step 20 and scale 3,
            // that is 60×60. Sizes of 0 or above 4000 give up.
            int width = (int) Math.round(xStep * scale);
            int height = (int) Math.round(yStep * scale);
            if (width <= 0 || height <= 0 || width > 4000 || height > 4000) {
                return null;
            }
            // Reuses a rendered tile for the same pattern and size.
            BufferedImage tile = tilingTiles.get(tiling.hashCode() + "|" + width + "x" + height);
            if (tile == null) {
                tile = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D tg = tile.createGraphics();
                tg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                tg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                tg.scale(scale, scale);
                // Renders the page parameters clipped to the pattern BBox into the tile at the
                // computed scale, with anti-aliasing.
                new PageDrawer(parameters).drawPage(tg, tiling.getBBox());
                tg.dispose();
                tilingTiles.put(tiling.hashCode() + "|" + width + "x" + height, tile);
            }
            // The texture anchor spans the step vectors' extent along each axis, so a sheared
            // pattern repeats over its full footprint.
            double wide = Math.abs(unit.getScaleX()) * xStep + Math.abs(unit.getShearX()) * yStep;
            double high = Math.abs(unit.getShearY()) * xStep + Math.abs(unit.getScaleY()) * yStep;
            return new TexturePaint(tile, new Rectangle2D.Double(0, 0, wide, high));
        } catch (IOException | RuntimeException e) {
            logger.debug("平铺底纹渲染失败，回退为无填充：{}", e.toString());
            return null;
        }
    }

    @Override
    public void fillAndStrokePath(int windingRule) throws IOException {
        // Inside a tiling rendering, this goes straight to the base renderer.
        if (tilingGraphics != null) {
            super.fillAndStrokePath(windingRule);
            return;
        }
        flushRun();
        // Skipped only when both the fill side and the stroke side are invisible.
        if (skipInvisiblePaint(false) && skipInvisiblePaint(true)) {
            return;
        }
        if (fillTilingPattern(windingRule)) {
            return;
        }
        super.fillAndStrokePath(windingRule);
    }

    @Override
    public void strokePath() throws IOException {
        // Stroking never goes through the tiling watermark path.
        flushRun();
        if (skipInvisiblePaint(true)) {
            return;
        }
        super.strokePath();
    }

    @Override
    public void drawImage(PDImage pdImage) throws IOException {
        // Images, shadings, annotations and transparency groups all flush pending text first so it
        // lands before them.
        flushRun();
        super.drawImage(pdImage);
    }

    @Override
    public void shadingFill(COSName shadingName) throws IOException {
        flushRun();
        super.shadingFill(shadingName);
    }

    @Override
    public void showAnnotation(PDAnnotation annotation) throws IOException {
        flushRun();
        super.showAnnotation(annotation);
    }

    @Override
    protected void showTransparencyGroupOnGraphics(PDTransparencyGroup group, Graphics2D graphics) throws IOException {
        // Glyphs inside the group are drawn on a different canvas, which sends them to the
        // fallback path.
        flushRun();
        super.showTransparencyGroupOnGraphics(group, graphics);
    }

    @Override
    protected void showType3Glyph(Matrix textRenderingMatrix, PDType3Font font, int code, Vector displacement) throws IOException {
        super.showType3Glyph(textRenderingMatrix, font, code, displacement);
    }

    @Override
    public void showTransparencyGroup(PDTransparencyGroup form) throws IOException {
        flushRun();
        super.showTransparencyGroup(form);
    }
}
