/*
 * Draws one OFD page onto a Renderer in millimetre coordinates that are scaled to pixels by ppm.
 * writePage sets up the scale and the view-box offset. drawPageOrder then walks templates and
 * layers in background, body, foreground order, and drawBlock recurses through page blocks.
 * drawUnit sets up each graphic unit's clip, transform and alpha, then hands it to the path, text,
 * image or composite painter. Annotations and stamp images are drawn after the page content. A
 * StyleScope chain passed down the recursion folds inherited draw parameters, and a depth counter
 * limits nesting through templates, composites and patterns. Fonts, decoded images and logged
 * warnings are cached in plain maps and sets kept by the instance, so they carry over to every
 * later page it draws.
 */
package org.zallero.converter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zallero.converter.pdf.font.FontSelectorImpl;
import org.zallero.converter.pdf.font.PdfFontRef;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.converter.pdf.model.ShadingCommand;
import org.zallero.converter.pdf.render.ArcConverter;
import org.zallero.converter.pdf.render.ColorResolver;
import org.zallero.converter.pdf.render.ImageGeometry;
import org.zallero.converter.pdf.render.ImageResourceLoader;
import org.zallero.converter.pdf.render.ShadingRenderer;
import org.zallero.converter.pdf.render.text.OfdText;
import org.zallero.converter.pdf.render.text.OfdTextAdapter;
import org.zallero.converter.pdf.render.text.TextLayout;
import org.zallero.converter.pdf.render.text.TextLayoutEngine;
import org.zallero.converter.renderer.BlendMode;
import org.zallero.converter.renderer.CanvasPaint;
import org.zallero.converter.renderer.DrawStyle;
import org.zallero.converter.renderer.FillRule;
import org.zallero.converter.renderer.Graphics2DRenderer;
import org.zallero.converter.renderer.Renderer;
import org.zallero.converter.renderer.ResolvedPaint;
import org.zallero.converter.style.DrawParamResolver;
import org.zallero.converter.style.GraphicUnitType;
import org.zallero.converter.style.LineCapStyle;
import org.zallero.converter.style.LineJoinStyle;
import org.zallero.converter.style.ResolvedStyle;
import org.zallero.converter.style.StyleResolver;
import org.zallero.converter.style.StyleScope;
import org.zallero.converter.style.StyleScopeKind;
import org.zallero.core.annotation.pageannot.Annot;
import org.zallero.core.annotation.pageannot.Appearance;
import org.zallero.core.basicStructure.pageObj.Page;
import org.zallero.core.basicStructure.pageObj.Template;
import org.zallero.core.basicStructure.pageObj.layer.CT_Layer;
import org.zallero.core.basicStructure.pageObj.layer.PageBlockType;
import org.zallero.core.basicStructure.pageObj.layer.Type;
import org.zallero.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.zallero.core.basicStructure.pageObj.layer.block.CompositeObject;
import org.zallero.core.basicStructure.pageObj.layer.block.ImageObject;
import org.zallero.core.basicStructure.pageObj.layer.block.PathObject;
import org.zallero.core.basicStructure.pageObj.layer.block.TextObject;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.compositeObj.CT_VectorG;
import org.zallero.core.graph.pathObj.AbbreviatedData;
import org.zallero.core.graph.pathObj.CT_Path;
import org.zallero.core.graph.pathObj.OptVal;
import org.zallero.core.graph.pathObj.Rule;
import org.zallero.core.pageDescription.CT_GraphicUnit;
import org.zallero.core.pageDescription.clips.Area;
import org.zallero.core.pageDescription.clips.CT_Clip;
import org.zallero.core.pageDescription.clips.Clips;
import org.zallero.core.pageDescription.color.color.CT_AxialShd;
import org.zallero.core.pageDescription.color.color.CT_Color;
import org.zallero.core.pageDescription.color.color.CT_RadialShd;
import org.zallero.core.pageDescription.color.pattern.CT_Pattern;
import org.zallero.core.pageDescription.drawParam.CT_DrawParam;
import org.zallero.core.signatures.appearance.StampAnnot;
import org.zallero.reader.OFDReader;
import org.zallero.reader.PageInfo;
import org.zallero.reader.model.AnnotionEntity;
import org.zallero.reader.model.StampAnnotEntity;
import org.zallero.reader.model.TemplatePageEntity;

/**
 * OFD 页面绘制引擎
 * <p>
 * 按 GB/T 33190 的顺序把一页 OFD 绘制到 {@link Renderer}：模板与图层按
 * 背景层 → 正文层 → 前景层，之后是页面注释与签章。坐标单位为毫米，由 {@link #ppm} 换算为像素。
 */
public class AWTMaker {

    private static final Logger log = LoggerFactory.getLogger(AWTMaker.class);

    /**
     * 模板与图元容器的最大嵌套深度
     */
    private static final int MAX_DEPTH = 32;

    /**
     * 取字形轮廓时使用的字号，轮廓再按实际字号缩放
     */
    private static final float FONT_UNIT = 100f;

    /**
     * 线宽为 0 时使用的最细线宽（毫米）
     */
    private static final float HAIRLINE = 0.1f;

    /**
     * 绘制顺序：背景层 → 正文层 → 前景层
     */
    private static final Type[] LAYER_ORDER = {Type.Background, Type.Body, Type.Foreground};

    /**
     * 输入 OFD
     */
    private final OFDReader reader;

    /**
     * 逻辑页面列表，从 0 开始
     */
    protected List<PageInfo> pages;

    /**
     * 每毫米像素数
     */
    protected double ppm;

    /**
     * 是否绘制签章图片（嵌套 OFD），为真时画布透明
     */
    protected boolean isStamp;

    /**
     * 绘制选项
     */
    public final Config config = new Config();

    private final ColorResolver colorResolver;
    private final StyleResolver styleResolver;
    private final ShadingRenderer shadingRenderer;
    private final TextLayoutEngine layoutEngine = new TextLayoutEngine();
    /**
     * Keyed by font reference string. Filled by fontOf and never cleared, so a font is loaded once
     * per instance. Text objects without a font reference all share one entry.
     */
    private final Map<String, GlyphFont> fonts = new HashMap<>();
    /**
     * Keyed by image resource ID. null results are stored too, so a resource that failed to load
     * or decode is not retried.
     */
    private final Map<String, BufferedImage> images = new HashMap<>();
    /**
     * Keys already reported by warnOnce. A repeated key logs nothing.
     */
    private final Set<String> warned = new HashSet<>();
    /**
     * Built on the first call to fontOf.
     */
    private FontSelectorImpl fontSelector;
    /**
     * Built on the first call to loadImage.
     */
    private ImageResourceLoader imageLoader;

    /**
     * 绘制选项
     */
    public static class Config {

        /**
         * 是否绘制图元外接矩形（调试用）
         */
        private boolean drawBoundary;

        /**
         * 设置是否绘制图元外接矩形
         *
         * @param drawBoundary true - 绘制
         */
        public void setDrawBoundary(boolean drawBoundary) {
            this.drawBoundary = drawBoundary;
        }
    }

    /**
     * 页面绘制
     *
     * @param reader 输入OFD
     * @param ppm    每毫米多少像素
     */
    public AWTMaker(OFDReader reader, double ppm) {
        this.reader = reader;
        this.ppm = ppm;
        // A null page list becomes an empty list, so pageSize and indexOf still work.
        List<PageInfo> list = reader.getPageList();
        this.pages = list == null ? new ArrayList<>() : list;
        // The colour-space lookup reads the resource manager on each call rather than once here,
        // and returns null when the document has no resource manager.
        this.colorResolver = new ColorResolver(id ->
                reader.getResMgt() == null ? null : reader.getResMgt().getColorSpace(id));
        DrawParamResolver.DrawParamLookup lookup = new DrawParamResolver.DrawParamLookup() {
            @Override
            public CT_DrawParam getDrawParam(String drawParamId) {
                return reader.getResMgt() == null ? null : reader.getResMgt().getDrawParam(drawParamId);
            }

            @Override
            public Color toColor(CT_Color ctColor) {
                // Draw-parameter colours are converted with opacity 1. Any transparency they carry
                // is not applied along this path.
                return awtColor(colorResolver.resolve(ctColor, "绘制参数"), 1f);
            }
        };
        // The same lookup serves both as the draw-parameter source and as the colour converter for
        // the style resolver.
        this.styleResolver = new StyleResolver(new DrawParamResolver(lookup), lookup);
        this.shadingRenderer = new ShadingRenderer(colorResolver);
    }

    /**
     * @return 页面数量
     */
    public int pageSize() {
        return pages.size();
    }

    /**
     * 设置每毫米像素数，作用于之后绘制的页面
     *
     * @param ppm 每毫米像素数
     */
    public void setPPM(double ppm) {
        // Only ppm changes. Cached fonts and images do not depend on it, because glyph outlines
        // are taken at FONT_UNIT and images are scaled when they are drawn.
        this.ppm = ppm;
    }

    /**
     * 在图片画笔上绘制页面；画笔为单位变换，画布为 round(ppm × 页面尺寸) 像素
     *
     * @param graphics 画笔
     * @param page     页面
     * @param viewBox  绘制的页面区域（毫米），null 时为整页
     */
    protected void writePage(Graphics2D graphics, PageInfo page, ST_Box viewBox) {
        // Sets the canvas size. At ppm 10, a 210 × 297 mm page gives a 2100 × 2970 pixel canvas.
        // Math.max keeps at least one pixel for empty or tiny boxes.
        ST_Box box = viewBox != null ? viewBox : page.getSize();
        Graphics2DRenderer renderer = new Graphics2DRenderer(graphics);
        renderer.beginPage(Math.max(1, (int) Math.round(ppm * box.getWidth())),
                Math.max(1, (int) Math.round(ppm * box.getHeight())));
        try {
            // endPage is in finally, so the page is ended even when drawing throws.
            writePage(renderer, page, viewBox);
        } finally {
            renderer.endPage();
        }
    }

    /**
     * 在渲染器上绘制页面；调用方已调用 beginPage，并负责 endPage
     *
     * @param renderer 渲染器，当前变换之后再叠加 ppm 缩放
     * @param page     页面
     * @param viewBox  绘制的页面区域（毫米），null 时为整页
     */
    protected void writePage(Renderer renderer, PageInfo page, ST_Box viewBox) {
        ST_Box box = viewBox != null ? viewBox : page.getSize();
        // reader.getPage takes a 1-based number, so the position in pages is shifted by one.
        int pageNum = pages.indexOf(page) + 1;
        Page content = reader.getPage(pageNum);
        // This ID is matched against annotation page IDs and stamp page references. When the page
        // info has no ID, the page object ID from the reader is used.
        String pageId = page.getId() != null ? page.getId().toString()
                : reader.getPageObjectId(pageNum).toString();
        // The save/restore pair leaves the caller's transform and clip unchanged after the page is
        // drawn.
        renderer.save();
        try {
            // The scale is applied before the translation, so the translation is in millimetres.
            // With a view box at (20, 30) and ppm 10, the point (20, 30) lands on pixel (0, 0) and
            // the point (30, 30) lands on pixel (100, 0).
            renderer.transform(AffineTransform.getScaleInstance(ppm, ppm));
            renderer.translate(-value(box.getTopLeftX()), -value(box.getTopLeftY()));
            StyleScope scope = StyleScope.document();
            // Content comes first, then annotations, then stamps, so stamps end up on top.
            // Annotations share the document scope; stamps use no style scope.
            drawPageOrder(renderer, content, scope, 0);
            drawAnnotations(renderer, pageId, scope);
            drawStamps(renderer, pageId);
        } finally {
            renderer.restore();
        }
    }

    /**
     * 创建嵌套签章 OFD 的绘制器
     *
     * @param nestedReader 签章 OFD
     * @param ppm          每毫米像素数
     * @return 绘制器
     */
    protected AWTMaker createStampMaker(OFDReader nestedReader, double ppm) {
        // Stamp OFDs are drawn to images through ImageMaker. makeStampPage only accepts an
        // ImageMaker, so an override must return one for stamps to appear.
        return new ImageMaker(nestedReader, ppm);
    }

    /**
     * 绘制签章绘制器的页面
     *
     * @param maker     签章绘制器
     * @param pageIndex 从 0 开始的页面索引
     * @return 页面图片；绘制器为空或索引无效时返回 null
     */
    protected BufferedImage makeStampPage(AWTMaker maker, int pageIndex) {
        // Any other maker type, or a page index outside the nested document, yields null, and the
        // caller then skips the stamp.
        if (!(maker instanceof ImageMaker) || pageIndex < 0 || pageIndex >= maker.pageSize()) {
            return null;
        }
        return ((ImageMaker) maker).makePage(pageIndex);
    }

    // ------------------------------------------------------------------
    // 页面结构：模板、图层、图元容器
    // ------------------------------------------------------------------

    private void drawPageOrder(Renderer r, Page page, StyleScope scope, int depth) {
        // The depth limit stops templates that refer to each other in a cycle. A null page draws
        // nothing.
        if (page == null || depth > MAX_DEPTH) {
            return;
        }
        // Missing template or layer lists are treated as empty.
        List<Template> templates = page.getTemplates() == null ? Collections.emptyList() : page.getTemplates();
        List<CT_Layer> layers = page.getContent() == null || page.getContent().getLayers() == null
                ? Collections.emptyList() : page.getContent().getLayers();
        // 同一层级内先模板、后图层；未声明层级的按正文层
        for (Type order : LAYER_ORDER) {
            // Each pass draws the matching templates before the matching layers. For example, a
            // template with no ZOrder and a Body layer are both drawn in the Body pass, template
            // first.
            for (Template template : templates) {
                if ((template.getZOrder() == null ? Type.Body : template.getZOrder()) == order) {
                    drawTemplate(r, template, scope, depth);
                }
            }
            for (CT_Layer layer : layers) {
                if ((layer.getType() == null ? Type.Body : layer.getType()) == order) {
                    // Each layer opens a LAYER scope carrying its own DrawParam. Its units start
                    // at the current depth.
                    drawBlock(r, layer, scope.child(StyleScopeKind.LAYER, layer.getDrawParam(), null), depth);
                }
            }
        }
    }

    private void drawTemplate(Renderer r, Template template, StyleScope scope, int depth) {
        // Template lookup is by ID string. A null ID skips the lookup and goes straight to the
        // warning.
        String id = template.getTemplateID() == null ? null : template.getTemplateID().toString();
        TemplatePageEntity entity = id == null ? null : reader.getTemplate(id);
        if (entity == null || entity.getPage() == null) {
            // The key includes the ID, so each missing template is reported once per instance.
            warnOnce("template-" + id, "模板页不存在，已跳过：ID={}", id);
            return;
        }
        // Template pages use the caller's scope unchanged and count one level deeper.
        drawPageOrder(r, entity.getPage(), scope, depth + 1);
    }

    private void drawBlock(Renderer r, CT_PageBlock block, StyleScope scope, int depth) {
        // Checked here too, because page blocks can nest without going through drawPageOrder.
        if (block == null || depth > MAX_DEPTH || block.getPageBlocks() == null) {
            return;
        }
        for (PageBlockType unit : block.getPageBlocks()) {
            // A RuntimeException from one unit is logged once per class and message, and the loop
            // continues with the next unit, so one broken object does not blank the page.
            try {
                if (unit instanceof CT_PageBlock) {
                    // A nested page block opens a PAGEBLOCK scope with no DrawParam and counts one
                    // level deeper.
                    drawBlock(r, (CT_PageBlock) unit, scope.child(StyleScopeKind.PAGEBLOCK, null, null), depth + 1);
                } else if (unit instanceof CT_GraphicUnit) {
                    // Graphic units keep the current depth. Only nested blocks, templates,
                    // composites and patterns raise it.
                    drawUnit(r, (CT_GraphicUnit<?>) unit, scope, depth);
                }
            } catch (RuntimeException e) {
                // 单个图元失败不影响整页
                warnOnce("unit-" + unit.getClass().getSimpleName() + e.getMessage(),
                        "图元绘制失败，已跳过：{}", e.toString());
            }
        }
    }

    /**
     * 绘制一个图元：裁剪在父坐标系中生效，图元内容位于 Boundary 左上角经 CTM 变换后的坐标系
     */
    private void drawUnit(Renderer r, CT_GraphicUnit<?> unit, StyleScope scope, int depth) {
        // Only an explicit false hides a unit; a missing Visible attribute draws it.
        if (Boolean.FALSE.equals(unit.getVisible())) {
            return;
        }
        ST_Box boundary = unit.getBoundary();
        // The restore in finally undoes the clip, translation, CTM and alpha before the next
        // sibling unit is drawn.
        r.save();
        try {
            // Clips are applied before the Boundary translation and the CTM, so their coordinates
            // are in the parent system.
            applyClips(r, unit.getClips(), boundary);
            if (boundary != null) {
                r.translate(value(boundary.getTopLeftX()), value(boundary.getTopLeftY()));
            }
            // The CTM is applied after the translation, so content coordinates are relative to the
            // Boundary's top-left corner.
            r.transform(awtTransform(ImageGeometry.elementCtm(unit.getCTM())));
            // Alpha multiplies whatever alpha is already in effect, so nested units compound their
            // transparency.
            if (unit.getAlphaExplicit() != null) {
                r.multiplyAlpha(ColorResolver.opacity(unit.getAlphaExplicit()));
            }
            // A composite is handed the outer scope rather than this one, because drawComposite
            // builds its own COMPOSITE scope from the same DrawParam.
            StyleScope own = scope.child(StyleScopeKind.OBJECT, unit.getDrawParam(), null);
            if (unit instanceof PathObject) {
                drawPath(r, (PathObject) unit, own, depth);
            } else if (unit instanceof TextObject) {
                drawText(r, (TextObject) unit, own, depth);
            } else if (unit instanceof ImageObject) {
                drawImage(r, (ImageObject) unit);
            } else if (unit instanceof CompositeObject) {
                drawComposite(r, (CompositeObject) unit, scope, depth);
            }
        } finally {
            r.restore();
        }
        // The debug rectangle is drawn after restore, in the parent system where the Boundary
        // values apply.
        if (config.drawBoundary && boundary != null) {
            r.stroke(new Rectangle2D.Double(value(boundary.getTopLeftX()), value(boundary.getTopLeftY()),
                            value(boundary.getWidth()), value(boundary.getHeight())),
                    new DrawStyle(HAIRLINE, null, 0f, 0, 0, 10f), new ResolvedPaint(CanvasPaint.of(Color.RED), 1f));
        }
    }

    /**
     * 裁剪：每个 Clip 的各 Area 取并集，多个 Clip 逐个相交。
     * Area 中图形先经 Area 的 CTM，再按图形 Boundary 左上角平移；该左上角为 (0,0) 时改用所属图元 Boundary 的左上角。
     */
    private void applyClips(Renderer r, Clips clips, ST_Box owner) {
        // A missing Clips element leaves the current clip unchanged.
        if (clips == null || clips.getClips() == null) {
            return;
        }
        for (CT_Clip clip : clips.getClips()) {
            if (clip.getAreas() == null) {
                continue;
            }
            // Areas within one clip are merged into this union. Calling r.clip once per CT_Clip
            // makes successive clips intersect.
            java.awt.geom.Area union = new java.awt.geom.Area();
            for (Area area : clip.getAreas()) {
                Object obj = area.getClipObj();
                // Only graphic-unit clip objects provide a Boundary offset. Any other object
                // contributes no offset of its own.
                ST_Box box = obj instanceof CT_GraphicUnit ? ((CT_GraphicUnit<?>) obj).getBoundary() : null;
                double tx = box == null ? 0 : value(box.getTopLeftX());
                double ty = box == null ? 0 : value(box.getTopLeftY());
                // Falls back to the owning unit's Boundary corner. For example, an area whose path
                // has its Boundary at (0, 0), inside a unit whose Boundary is at (10, 20), is
                // shifted by (10, 20). The same happens when the area object has no Boundary.
                if (tx == 0 && ty == 0 && owner != null) {
                    tx = value(owner.getTopLeftX());
                    ty = value(owner.getTopLeftY());
                }
                Shape shape;
                // Paths clip by their outline. Other units clip by their Boundary rectangle. Areas
                // that have neither are skipped.
                if (obj instanceof CT_Path) {
                    shape = pathShape(((CT_Path) obj).getAbbreviatedDataEle());
                } else if (box != null) {
                    // 文字裁剪按其外接矩形近似
                    shape = new Rectangle2D.Double(0, 0, value(box.getWidth()), value(box.getHeight()));
                } else {
                    continue;
                }
                // The translation comes first and the area CTM is concatenated after it, so a
                // point is moved by the CTM and then shifted by (tx, ty).
                AffineTransform at = AffineTransform.getTranslateInstance(tx, ty);
                at.concatenate(awtTransform(ImageGeometry.elementCtm(area.getCTM())));
                union.add(new java.awt.geom.Area(at.createTransformedShape(shape)));
            }
            // A union with no usable areas is skipped rather than applied as an empty clip, which
            // would hide everything.
            if (!union.isEmpty()) {
                r.clip(union, FillRule.NON_ZERO);
            }
        }
    }

    // ------------------------------------------------------------------
    // 图元
    // ------------------------------------------------------------------

    private void drawPath(Renderer r, PathObject path, StyleScope scope, int depth) {
        // Path data is in the unit's own coordinate system, already set up by drawUnit.
        Shape shape = pathShape(path.getAbbreviatedDataEle());
        // Any value other than Even_Odd, including null, fills with the non-zero rule.
        FillRule rule = path.getRule() == Rule.Even_Odd ? FillRule.EVEN_ODD : FillRule.NON_ZERO;
        // The path's explicit Fill and Stroke flags and colours go into resolution. When they are
        // null, the scope chain and type defaults decide.
        ResolvedStyle style = styleOf(path, scope, GraphicUnitType.PATH, path.getFill(), path.getStroke(),
                path.getFillColor(), path.getStrokeColor());
        DrawStyle drawStyle = drawStyle(style);
        // Fill is drawn before stroke, so the outline sits on top of the fill.
        if (style.isFill()) {
            r.fill(shape, drawStyle, paintOf(path.getFillColor(), style.getFillColor(), scope, depth), rule);
        }
        if (style.isStroke()) {
            r.stroke(shape, drawStyle, paintOf(path.getStrokeColor(), style.getStrokeColor(), scope, depth));
        }
    }

    /**
     * 文字：字形位置取自 {@link TextLayoutEngine}（TextCode X/Y、DeltaX/DeltaY、CGTransform），
     * 轮廓取自 OFD 内嵌字体或替代的系统字体
     */
    private void drawText(Renderer r, TextObject text, StyleScope scope, int depth) {
        // The adapter gives the text's size, scales, direction and Boundary in millimetres for the
        // layout engine.
        OfdText ofdText = OfdTextAdapter.adapt(text);
        GlyphFont font = fontOf(text.getFont());
        double size = ofdText.getSizeMm();
        // The size passed for advances is multiplied by the horizontal scale, so stretched text
        // also spaces wider.
        TextLayout layout = layoutEngine.layout(ofdText, size * ofdText.getHScale());
        // Layout positions include the Boundary origin. Subtracting it makes them relative to the
        // corner that drawUnit already translated to. A glyph at x 52 in a Boundary at x 50 is
        // drawn at 2.
        double bx = ofdText.getBoundary().getX();
        double by = ofdText.getBoundary().getY();
        // Outlines are taken at FONT_UNIT (100). A 3.5 mm font therefore scales them by 0.035.
        double scale = size / FONT_UNIT;
        // No device transform is given, and anti-aliasing and fractional metrics are on, so
        // outlines do not depend on the output resolution.
        FontRenderContext frc = new FontRenderContext(null, true, true);
        Path2D.Double glyphs = new Path2D.Double(Path2D.WIND_NON_ZERO);
        for (TextLayout.PlacedGlyph g : layout.getGlyphs()) {
            java.awt.font.GlyphVector vector;
            int[] codePoints = g.getCodePoints();
            // An explicit glyph index is used only when the font allows it. Otherwise the
            // character codes are shaped as a string. Glyphs with neither are skipped.
            if (g.getExplicitGlyphId() >= 0 && font.glyphIds) {
                vector = font.font.createGlyphVector(frc, new int[]{g.getExplicitGlyphId()});
            } else if (codePoints.length > 0) {
                vector = font.font.createGlyphVector(frc, new String(codePoints, 0, codePoints.length));
            } else {
                continue;
            }
            // The order is translate, then rotate, then scale. So each glyph turns about its own
            // origin, and the horizontal scale stretches along its rotated baseline.
            AffineTransform at = AffineTransform.getTranslateInstance(g.getX() - bx, g.getY() - by);
            at.rotate(Math.toRadians(ofdText.getCharDirectionDeg()));
            at.scale(scale * ofdText.getHScale(), scale);
            // All outlines are gathered into one path, so the text is filled and stroked in a
            // single call each.
            glyphs.append(at.createTransformedShape(vector.getOutline()), false);
        }
        // StrokeColor is built from the raw child element. Fill and Stroke come from raw
        // attributes and stay null when absent, leaving the choice to the scope.
        CT_Color strokeColor = text.getOFDElement("StrokeColor") == null
                ? null : new CT_Color(text.getOFDElement("StrokeColor"));
        ResolvedStyle style = styleOf(text, scope, GraphicUnitType.TEXT, bool(text.attributeValue("Fill")),
                bool(text.attributeValue("Stroke")), text.getFillColor(), strokeColor);
        DrawStyle drawStyle = drawStyle(style);
        if (style.isFill()) {
            r.fill(glyphs, drawStyle, paintOf(text.getFillColor(), style.getFillColor(), scope, depth), FillRule.NON_ZERO);
        }
        if (style.isStroke()) {
            r.stroke(glyphs, drawStyle, paintOf(strokeColor, style.getStrokeColor(), scope, depth));
        }
    }

    /**
     * 图像：CTM 把单位正方形映射到图元坐标系，图像像素再映射到单位正方形
     */
    private void drawImage(Renderer r, ImageObject imageObject) {
        // A missing or undecodable image draws nothing for this unit.
        BufferedImage image = loadImage(imageObject.getResourceID());
        if (image == null) {
            return;
        }
        // The mask goes through the same cache. If it cannot be loaded, the image is drawn without
        // a mask.
        if (imageObject.getImageMask() != null) {
            BufferedImage mask = loadImage(imageObject.getImageMask());
            if (mask != null) {
                image = applyMask(image, mask);
            }
        }
        // Maps pixels into the unit square. A 400 × 200 image is scaled by 1/400 and 1/200, and
        // the unit's CTM then maps the unit square into the page.
        AffineTransform t = AffineTransform.getScaleInstance(1.0 / image.getWidth(), 1.0 / image.getHeight());
        // The blend mode comes from the BlendMode attribute. Absent or unknown names draw as
        // NORMAL.
        r.drawImage(r.createImage(image), t, 1f, true, null, blendOf(imageObject.attributeValue("BlendMode")));
    }

    private void drawComposite(Renderer r, CompositeObject composite, StyleScope scope, int depth) {
        String id = composite.getResourceID() == null ? null : composite.getResourceID().toString();
        // With no resource ID or no resource manager, this falls straight through to the warning.
        CT_VectorG unit = id == null || reader.getResMgt() == null
                ? null : reader.getResMgt().getCompositeGraphicUnit(id);
        if (unit == null) {
            warnOnce("composite-" + id, "复合对象引用的矢量图形不存在，已跳过：ID={}", id);
            return;
        }
        // Composite content is drawn one level deeper, in the coordinate system drawUnit set up
        // for the CompositeObject.
        drawBlock(r, unit.getContent(), scope.child(StyleScopeKind.COMPOSITE, composite.getDrawParam(), null), depth + 1);
    }

    // ------------------------------------------------------------------
    // 注释与签章
    // ------------------------------------------------------------------

    private void drawAnnotations(Renderer r, String pageId, StyleScope scope) {
        // Every annotation entity is scanned for every page, and only those whose page ID equals
        // pageId are drawn.
        for (AnnotionEntity entity : reader.getAnnotationEntities()) {
            if (!pageId.equals(entity.getPageId()) || entity.getAnnots() == null) {
                continue;
            }
            for (Annot annot : entity.getAnnots()) {
                Appearance appearance = annot.getAppearance();
                if (Boolean.FALSE.equals(annot.getVisible()) || appearance == null) {
                    continue;
                }
                ST_Box boundary = appearance.getBoundary();
                r.save();
                try {
                    // 外观内容坐标相对于外观 Boundary 左上角
                    if (boundary != null) {
                        // Appearance Boundary is applied as a translation only; it does not clip.
                        r.translate(value(boundary.getTopLeftX()), value(boundary.getTopLeftY()));
                    }
                    // Each appearance starts again at depth 0 under its own ANNOTATION scope.
                    drawBlock(r, appearance, scope.child(StyleScopeKind.ANNOTATION, null, null), 0);
                } finally {
                    r.restore();
                }
            }
        }
    }

    private void drawStamps(Renderer r, String pageId) {
        // A null list means the document has no stamps.
        List<StampAnnotEntity> entities = reader.getStampAnnots();
        if (entities == null) {
            return;
        }
        for (StampAnnotEntity entity : entities) {
            // Collects this page's annotations first, so each entity's image is decoded only when
            // at least one annotation applies. The decoded image is then shared by all of them.
            List<StampAnnot> annots = new ArrayList<>();
            for (StampAnnot annot : entity.getStampAnnots()) {
                if (annot.getBoundary() != null && annot.getPageRef() != null
                        && pageId.equals(annot.getPageRef().toString())) {
                    annots.add(annot);
                }
            }
            // stampImage is not cached, so an entity that appears on several pages is decoded once
            // per page.
            BufferedImage image = annots.isEmpty() ? null : stampImage(entity);
            if (image == null) {
                continue;
            }
            for (StampAnnot annot : annots) {
                drawStamp(r, annot, image);
            }
        }
    }

    /**
     * 签章图片铺满 StampAnnot 的 Boundary，Clip（相对 Boundary）有效时裁剪
     */
    private void drawStamp(Renderer r, StampAnnot annot, BufferedImage image) {
        ST_Box b = annot.getBoundary();
        ST_Box clip = annot.getClip();
        r.save();
        try {
            r.translate(value(b.getTopLeftX()), value(b.getTopLeftY()));
            // The clip is applied after the Boundary translation, so it is relative to the
            // Boundary. A clip with zero or negative width or height is ignored.
            if (clip != null && value(clip.getWidth()) > 0 && value(clip.getHeight()) > 0) {
                r.clip(new Rectangle2D.Double(value(clip.getTopLeftX()), value(clip.getTopLeftY()),
                        clip.getWidth(), clip.getHeight()), FillRule.NON_ZERO);
            }
            // Stretches the image over the Boundary. A 40 × 40 mm Boundary with a 400 × 400 pixel
            // image gives 0.1 mm per pixel.
            AffineTransform t = AffineTransform.getScaleInstance(
                    value(b.getWidth()) / image.getWidth(), value(b.getHeight()) / image.getHeight());
            // 画布可能透明，印章按普通覆盖绘制（变暗混合会把透明底变黑）
            r.drawImage(r.createImage(image), t, 1f, true, null, BlendMode.NORMAL);
        } finally {
            r.restore();
        }
        // The debug outline is drawn after restore, in page coordinates.
        if (config.drawBoundary) {
            r.stroke(new Rectangle2D.Double(value(b.getTopLeftX()), value(b.getTopLeftY()),
                            value(b.getWidth()), value(b.getHeight())),
                    new DrawStyle(HAIRLINE, null, 0f, 0, 0, 10f), new ResolvedPaint(CanvasPaint.of(Color.RED), 1f));
        }
    }

    /**
     * 签章图片：图片格式直接解码；"ofd" 为嵌套 OFD，绘制其首页
     */
    private BufferedImage stampImage(StampAnnotEntity entity) {
        byte[] bytes = entity.getImageByte();
        // A missing or empty byte array yields no stamp image.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        String type = entity.getImgType();
        try {
            // The type "ofd", trimmed and in any case, is treated as a nested OFD. Every other
            // type goes to ImageIO.
            if (type != null && "ofd".equalsIgnoreCase(type.trim())) {
                try (OFDReader nested = new OFDReader(new ByteArrayInputStream(bytes))) {
                    AWTMaker maker = createStampMaker(nested, ppm);
                    // Set before drawing, so the nested page is drawn on a transparent canvas.
                    maker.isStamp = true;
                    // Only the first page of the nested OFD is used.
                    return makeStampPage(maker, 0);
                }
            }
            // ImageIO returns null for formats it does not recognise. That is warned once per type
            // and null is returned.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                warnOnce("stamp-type-" + type, "签章图片格式无法识别，已跳过：{}", type);
            }
            return image;
        } catch (IOException | RuntimeException e) {
            // A failure in decoding or nested drawing only drops this stamp.
            log.warn("签章图片无法绘制，已跳过：{}", e.getMessage());
            return null;
        }
    }

    // ------------------------------------------------------------------
    // 样式与颜色
    // ------------------------------------------------------------------

    /**
     * 有效样式：作用域链（图层 → 图元容器 → 复合对象 → 图元的 DrawParam）折叠后，再叠加图元自身的线型属性
     */
    private ResolvedStyle styleOf(CT_GraphicUnit<?> unit, StyleScope scope, GraphicUnitType type,
                                  Boolean fill, Boolean stroke, CT_Color fillColor, CT_Color strokeColor) {
        // Scope resolution supplies the fill and stroke decision, colours and inherited line
        // style, with the unit's explicit values taking part.
        ResolvedStyle style = styleResolver.resolve(scope, type, fill, stroke, fillColor, strokeColor, null);
        String dashOffset = unit.attributeValue("DashOffset");
        // Explicit line attributes override the resolved style, and nulls keep the resolved
        // values. Cap and join names are uppercased, so Round becomes ROUND. A DashOffset that is
        // not a number throws, and the unit is then skipped by drawBlock's handler.
        return style.derive(unit.getLineWidth(),
                unit.getCapExplicit() == null ? null : LineCapStyle.valueOf(unit.getCapExplicit().name().toUpperCase()),
                unit.getJoinExplicit() == null ? null : LineJoinStyle.valueOf(unit.getJoinExplicit().name().toUpperCase()),
                unit.getMiterLimit(),
                dashOffset == null ? null : Double.valueOf(dashOffset.trim()),
                unit.getDashPattern() == null ? null : ImageGeometry.dashArray(unit.getDashPattern()),
                null, null, null, null, null);
    }

    private static DrawStyle drawStyle(ResolvedStyle style) {
        double[] pattern = style.getDashPattern();
        // Negative dash entries are clamped to 0. If no entry stays positive, the line is solid.
        // For example, [3, -1] becomes [3, 0], which still dashes.
        float[] dash = new float[pattern.length];
        boolean positive = false;
        for (int i = 0; i < pattern.length; i++) {
            dash[i] = (float) Math.max(0, pattern[i]);
            positive |= dash[i] > 0;
        }
        float width = (float) style.getLineWidth();
        // A width of 0 or less becomes HAIRLINE (0.1 mm). The miter limit is raised to at least 1,
        // the minimum that AWT strokes accept.
        return new DrawStyle(width > 0 ? width : HAIRLINE, positive ? dash : null, (float) style.getDashOffset(),
                style.getLineCap().toAwtValue(), style.getLineJoin().toAwtValue(),
                (float) Math.max(1, style.getMiterLimit()));
    }

    /**
     * 填充或描边画笔：图元自身的颜色为渐变或底纹时按其绘制，否则取解析后的颜色（缺省黑色）
     */
    private ResolvedPaint paintOf(CT_Color own, Integer rgb, StyleScope scope, int depth) {
        // Opacity comes only from the unit's own colour Alpha and defaults to 1. Inherited colours
        // arrive as plain RGB.
        float opacity = own == null ? 1f : ColorResolver.opacity(own.getAlpha());
        Object cluster = own == null ? null : own.getColorByType();
        CanvasPaint paint = null;
        if (cluster instanceof CT_AxialShd) {
            // Shadings are evaluated with the identity matrix, so their coordinates stay in the
            // unit's system.
            paint = gradient(shadingRenderer.axial((CT_AxialShd) cluster, null, AffineMatrix.IDENTITY));
        } else if (cluster instanceof CT_RadialShd) {
            paint = gradient(shadingRenderer.radial((CT_RadialShd) cluster, null, AffineMatrix.IDENTITY));
        } else if (cluster instanceof CT_Pattern) {
            paint = pattern((CT_Pattern) cluster, scope, depth);
        }
        // A shading or pattern that yields no paint falls back to the solid colour, and a missing
        // colour becomes black. The Color(int) constructor ignores alpha bits, so transparency is
        // carried only by ResolvedPaint.
        if (paint == null) {
            paint = CanvasPaint.of(new Color(rgb == null ? 0 : rgb));
        }
        return new ResolvedPaint(paint, opacity);
    }

    /**
     * 渐变：色标位置须严格递增；径向渐变以终点圆为外圆、起点为焦点
     */
    private static CanvasPaint gradient(ShadingCommand shading) {
        if (shading == null) {
            return null;
        }
        List<ShadingCommand.ColorStop> stops = shading.getStops();
        float[] fractions = new float[stops.size()];
        Color[] colors = new Color[stops.size()];
        int n = 0;
        for (ShadingCommand.ColorStop stop : stops) {
            float f = (float) stop.getFraction();
            // AWT gradients require strictly increasing fractions. Stops 0, 0.5, 0.5, 1 become 0,
            // 0.5, nextUp(0.5), 1. A stop that follows one already at 1 is dropped.
            if (n > 0 && f <= fractions[n - 1]) {
                if (fractions[n - 1] >= 1f) {
                    continue;
                }
                f = Math.nextUp(fractions[n - 1]);
            }
            fractions[n] = f;
            colors[n++] = awtColor(stop.getColor(), stop.getColor().getOpacity());
        }
        Point2D start = new Point2D.Double(shading.getStartX(), shading.getStartY());
        Point2D end = new Point2D.Double(shading.getEndX(), shading.getEndY());
        boolean radial = shading.getShadingType() == ShadingCommand.ShadingType.RADIAL;
        // Fewer than two stops, a radial end radius that is not positive, or coincident linear
        // endpoints give a solid paint in the last kept stop's colour.
        if (n < 2 || (radial ? !(shading.getEndRadiusPt() > 0) : start.equals(end))) {
            return new CanvasPaint(colors[n - 1]);
        }
        fractions = Arrays.copyOf(fractions, n);
        colors = Arrays.copyOf(colors, n);
        if (radial) {
            // The end point and radius form the outer circle, and the start point is the focus.
            return new CanvasPaint(new RadialGradientPaint(end, (float) shading.getEndRadiusPt(), start,
                    fractions, colors, MultipleGradientPaint.CycleMethod.NO_CYCLE));
        }
        // Uses the constructor without a cycle method, which pads beyond the endpoints with the
        // end colours.
        return new CanvasPaint(new LinearGradientPaint(start, end, fractions, colors));
    }

    /**
     * 底纹：单元内容按 ppm 绘制为图片，以 XStep × YStep 平铺；CTM 只取平移与缩放
     */
    private CanvasPaint pattern(CT_Pattern pattern, StyleScope scope, int depth) {
        double width = pattern.getWidth() == null ? 0 : pattern.getWidth();
        double height = pattern.getHeight() == null ? 0 : pattern.getHeight();
        // A cell size that is missing or not positive, no cell content, or too deep a nesting
        // returns null, so paintOf falls back to a solid colour.
        if (!(width > 0 && height > 0) || pattern.getCellContent() == null || depth > MAX_DEPTH) {
            return null;
        }
        // Missing steps, or steps smaller than the cell, are raised to the cell size. A width of 5
        // with an XStep of 3 tiles every 5 mm.
        double xStep = pattern.getXStep() == null || pattern.getXStep() < width ? width : pattern.getXStep();
        double yStep = pattern.getYStep() == null || pattern.getYStep() < height ? height : pattern.getYStep();
        // The tile is rendered at the current ppm. A 5 mm step at 10 pixels per millimetre gives a
        // 50-pixel tile, and ceil keeps partial pixels.
        int w = Math.max(1, (int) Math.ceil(xStep * ppm));
        int h = Math.max(1, (int) Math.ceil(yStep * ppm));
        BufferedImage tile = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = tile.createGraphics();
        Graphics2DRenderer cell = new Graphics2DRenderer(graphics);
        try {
            cell.beginPage(w, h);
            // Maps exactly one step in millimetres onto the whole tile. Because of ceil, this can
            // differ slightly from ppm.
            cell.transform(AffineTransform.getScaleInstance(w / xStep, h / yStep));
            // The cell is drawn with the current scope and one level deeper, so patterns that
            // contain patterns stop at MAX_DEPTH.
            drawBlock(cell, pattern.getCellContent(), scope, depth + 1);
            cell.endPage();
        } finally {
            // The graphics are disposed even when drawing fails; endPage runs only on success.
            graphics.dispose();
        }
        AffineMatrix ctm = ImageGeometry.elementCtm(pattern.getCTM());
        // Only the diagonal scale, as an absolute value, and the translation are taken from the
        // CTM, and a zero scale counts as 1. For example, a=2, d=2, e=1, f=1 with 5 mm steps
        // anchors 10 × 10 mm tiles at (1, 1).
        double sx = ctm.getA() == 0 ? 1 : Math.abs(ctm.getA());
        double sy = ctm.getD() == 0 ? 1 : Math.abs(ctm.getD());
        return new CanvasPaint(new TexturePaint(tile,
                new Rectangle2D.Double(ctm.getE(), ctm.getF(), xStep * sx, yStep * sy)));
    }

    /**
     * 颜色转换：灰度、RGB 直接取分量，CMYK 按简单公式换算
     */
    private static Color awtColor(PdfColor color, float opacity) {
        if (color == null) {
            // A null colour gives null, and callers pass that on unchanged.
            return null;
        }
        float[] c = color.getChannels();
        // Opacity is clamped to the range 0 to 1.
        float alpha = Math.max(0f, Math.min(1f, opacity));
        switch (color.getColorSpace()) {
            case GRAY:
                return new Color(c[0], c[0], c[0], alpha);
            case CMYK:
                // Each channel is (1 − component) × (1 − K). Components (0, 1, 1, 0) give pure
                // red, and K = 0.5 halves every channel.
                return new Color((1 - c[0]) * (1 - c[3]), (1 - c[1]) * (1 - c[3]), (1 - c[2]) * (1 - c[3]), alpha);
            default:
                // Every other colour space is read as three RGB components.
                return new Color(c[0], c[1], c[2], alpha);
        }
    }

    // ------------------------------------------------------------------
    // 资源：路径数据、字体、图片
    // ------------------------------------------------------------------

    /**
     * 紧缩路径数据转为图元坐标系中的图形；圆弧经 {@link ArcConverter} 拆为三次贝塞尔曲线
     */
    static Path2D pathShape(AbbreviatedData data) {
        Path2D.Double path = new Path2D.Double();
        if (data == null) {
            return path;
        }
        // The current point is read before each operator; it stays null until the first move.
        for (OptVal op : data.getRawOptVal()) {
            Point2D current = path.getCurrentPoint();
            double[] v;
            switch (op.opt) {
                // S and M both start a new subpath.
                case "S":
                case "M":
                    // Each operator reads its operand count through OptVal.filling: 2 for M and L,
                    // 4 for Q, 6 for B, 7 for A.
                    v = OptVal.filling(op.getValues(), 2);
                    path.moveTo(v[0], v[1]);
                    break;
                case "L":
                    v = OptVal.filling(op.getValues(), 2);
                    // With no current point, the segment's end point is used as the start, so the
                    // first segment collapses to a point instead of making Path2D throw.
                    startIfNeeded(path, current, v[0], v[1]);
                    path.lineTo(v[0], v[1]);
                    break;
                case "Q":
                    v = OptVal.filling(op.getValues(), 4);
                    startIfNeeded(path, current, v[2], v[3]);
                    path.quadTo(v[0], v[1], v[2], v[3]);
                    break;
                case "B":
                    v = OptVal.filling(op.getValues(), 6);
                    startIfNeeded(path, current, v[4], v[5]);
                    path.curveTo(v[0], v[1], v[2], v[3], v[4], v[5]);
                    break;
                case "A":
                    // A's operands are radius x, radius y, rotation, a large-arc flag, a sweep
                    // flag and the end point. Non-zero flags count as true.
                    v = OptVal.filling(op.getValues(), 7);
                    // An arc with no current point only moves to its end point.
                    if (current == null) {
                        path.moveTo(v[5], v[6]);
                        break;
                    }
                    for (ArcConverter.CurveSegment s : ArcConverter.toCubicSegments(current.getX(), current.getY(),
                            v[0], v[1], v[2], v[3] != 0, v[4] != 0, v[5], v[6], AffineMatrix.IDENTITY)) {
                        path.curveTo(s.getX1(), s.getY1(), s.getX2(), s.getY2(), s.getX3(), s.getY3());
                    }
                    break;
                case "C":
                    // C closes only when a subpath exists. Consecutive C operators are harmless.
                    if (current != null) {
                        path.closePath();
                    }
                    break;
                // Unknown operators are ignored.
                default:
                    break;
            }
        }
        return path;
    }

    private static void startIfNeeded(Path2D path, Point2D current, double x, double y) {
        if (current == null) {
            path.moveTo(x, y);
        }
    }

    /**
     * 文字的字体：经 {@link FontSelectorImpl} 取 OFD 内嵌字体或替代的系统字体；
     * 只有 OFD 内嵌字体可直接使用 CGTransform 给出的字形索引
     */
    private GlyphFont fontOf(ST_RefID ref) {
        // Looks up the cache first. Failed loads are cached too, so each reference is resolved at
        // most once per instance.
        String id = ref == null ? "" : ref.toString();
        GlyphFont cached = fonts.get(id);
        if (cached != null) {
            return cached;
        }
        Font font = null;
        boolean glyphIds = false;
        try {
            // The selector resolves font resources through the resource manager on each call and
            // returns null when the document has none.
            if (fontSelector == null) {
                fontSelector = new FontSelectorImpl(reader.getResourceLocator(), new TrueTypePdfFont.Registry())
                        .fontResolver(fontId -> reader.getResMgt() == null ? null : reader.getResMgt().getFont(fontId));
            }
            Object resource = fontSelector.resolveFont(id);
            // When the reference cannot be resolved to a resource, the raw ID is passed to the
            // selector instead.
            PdfFontRef selected = fontSelector.select(Collections.singletonList(resource == null ? id : resource), null);
            // Only embedded TrueType data becomes an AWT font. Every other outcome falls back to
            // the default font.
            if (selected instanceof TrueTypePdfFont && ((TrueTypePdfFont) selected).getEmbedded() != null) {
                TrueTypePdfFont ttf = (TrueTypePdfFont) selected;
                font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(ttf.getEmbedded().getData()));
                // Explicit glyph indices are used only when the embedded font is not a substitute.
                glyphIds = !ttf.isSubstituted();
            }
        } catch (IOException | FontFormatException | RuntimeException e) {
            // A failure is logged and the default font is used. The fallback is still cached
            // below.
            log.warn("字体 {} 无法加载，改用 Java 默认字体：{}", id, e.getMessage());
        }
        if (font == null) {
            // The size 1 does not matter, because the font is rederived at FONT_UNIT.
            font = new Font(Font.SERIF, Font.PLAIN, 1);
        }
        // Stores the result whether it came from an embedded font or from the fallback.
        GlyphFont result = new GlyphFont(font.deriveFont(FONT_UNIT), glyphIds);
        fonts.put(id, result);
        return result;
    }

    /**
     * 按资源 ID 读取并解码图片（PNG、JPEG、BMP 等 ImageIO 支持的格式），结果按 ID 缓存
     */
    private BufferedImage loadImage(ST_RefID ref) {
        String id = ref == null ? null : ref.toString();
        if (id == null) {
            return null;
        }
        // containsKey separates a cached failure (a null value) from an ID that has not been tried
        // yet.
        if (images.containsKey(id)) {
            return images.get(id);
        }
        BufferedImage image = null;
        try {
            if (imageLoader == null) {
                imageLoader = new ImageResourceLoader(reader);
            }
            ImageResourceLoader.ImageData data = imageLoader.load(id);
            // Missing data yields null without a warning. Data that ImageIO cannot decode is
            // warned about.
            image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data.getData()));
            if (data != null && image == null) {
                log.warn("图片格式无法解码，已跳过：ID={}，编码={}", id, data.getEncoding());
            }
        } catch (IOException | RuntimeException e) {
            log.warn("图片读取失败，已跳过：ID={}，原因：{}", id, e.getMessage());
        }
        // Cached even when null, so failures are not retried.
        images.put(id, image);
        return image;
    }

    /**
     * 图像蒙版：蒙版亮度作为图片的不透明度，蒙版缩放到图片尺寸
     */
    static BufferedImage applyMask(BufferedImage image, BufferedImage mask) {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Nearest-neighbour sampling: with a 100-pixel-wide mask and a 400-pixel-wide
                // image, x 399 reads mask column 99.
                int m = mask.getRGB(x * mask.getWidth() / w, y * mask.getHeight() / h);
                // Brightness is the plain average of R, G and B. The mask's own alpha is ignored.
                int level = (((m >> 16) & 0xFF) + ((m >> 8) & 0xFF) + (m & 0xFF)) / 3;
                int argb = image.getRGB(x, y);
                // Scales the image's alpha by the brightness. With image alpha 255 and level 128,
                // the result is 128. A white mask keeps the alpha and a black mask clears it.
                int alpha = ((argb >>> 24) * level) / 255;
                // Colour channels are copied unchanged; only alpha is replaced.
                result.setRGB(x, y, (alpha << 24) | (argb & 0xFFFFFF));
            }
        }
        return result;
    }

    private static BlendMode blendOf(String name) {
        if (name == null) {
            return BlendMode.NORMAL;
        }
        // Null and unrecognised names both fall back to NORMAL.
        try {
            // 如 ColorDodge → COLOR_DODGE
            return BlendMode.valueOf(name.trim().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase());
        } catch (IllegalArgumentException e) {
            return BlendMode.NORMAL;
        }
    }

    /**
     * The matrix entries a to f are passed in AWT's constructor order: m00, m10, m01, m11, m02,
     * m12.
     */
    private static AffineTransform awtTransform(AffineMatrix m) {
        return new AffineTransform(m.getA(), m.getB(), m.getC(), m.getD(), m.getE(), m.getF());
    }

    /**
     * Boolean.valueOf is true only for "true" in any case, and every other text is false. Null
     * stays null, so the scope decides.
     */
    private static Boolean bool(String value) {
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    /**
     * A missing coordinate or size counts as 0.
     */
    private static double value(Double d) {
        return d == null ? 0 : d;
    }

    private void warnOnce(String key, String format, Object arg) {
        // Set.add returns false for a key already seen, which suppresses repeat warnings.
        if (warned.add(key)) {
            log.warn(format, arg);
        }
    }

    /**
     * 取轮廓用的字体及其是否可按字形索引取字形
     */
    private static final class GlyphFont {
        /**
         * Always derived at FONT_UNIT. glyphIds tells drawText whether explicit glyph indices may
         * be used with this font.
         */
        private final Font font;
        private final boolean glyphIds;

        private GlyphFont(Font font, boolean glyphIds) {
            this.font = font;
            this.glyphIds = glyphIds;
        }
    }
}
