/*
 * Turns one OFD text element into a short list of PDF content commands. render checks the input
 * and hands off to renderText, which adapts the element and picks a TrueType font through the
 * context's FontSelectorImpl. It then lays out glyphs in mm, moves them through the element CTM
 * and derives font size, glyph orientation, alpha, fill colour and a bold stroke width.
 * GlyphMapper turns these into a single TextCommand, which is wrapped in save/restore. Glyph
 * warnings are deduplicated in a concurrent set shared by all calls on the instance, and every
 * failure path returns an empty list instead of throwing.
 */
package org.zallero.converter.pdf.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.font.FontSelectorImpl;
import org.zallero.converter.pdf.font.PdfFontRef;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.ContentCommand;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.converter.pdf.model.RestoreState;
import org.zallero.converter.pdf.model.SaveState;
import org.zallero.converter.pdf.model.SetAlpha;
import org.zallero.converter.pdf.model.TextCommand;
import org.zallero.converter.pdf.render.text.GlyphMapper;
import org.zallero.converter.pdf.render.text.OfdBox;
import org.zallero.converter.pdf.render.text.OfdText;
import org.zallero.converter.pdf.render.text.OfdTextAdapter;
import org.zallero.converter.pdf.render.text.TextLayout;
import org.zallero.converter.pdf.render.text.TextLayoutEngine;
import org.zallero.core.basicStructure.pageObj.layer.block.TextObject;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.color.color.CT_Color;
import org.zallero.core.pageDescription.drawParam.CT_DrawParam;
import org.zallero.core.text.text.Weight;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文字图元文本渲染器。
 *
 * <p>职责边界：本类只处理 {@link TextObject} 绘制；字体替换信息仅记录日志。</p>
 */
public final class TextRendererImpl implements TextRenderer {

    private static final Logger logger = LoggerFactory.getLogger(TextRendererImpl.class);

    /**
     * Multiplied by the final font size in boldStrokeWidthPt, so at 20 pt a bold run gets a 0.364
     * pt stroke.
     */
    private static final double BOLD_STROKE_RATIO = 0.0182;

    private final ColorResolver colorResolver;
    private final GraphicsStateResolver stateResolver;
    /**
     * Holds each distinct GlyphMapper warning text already logged, so the same message is logged
     * once per renderer instance even across different elements or threads.
     */
    private final Set<String> reportedGlyphWarnings = ConcurrentHashMap.newKeySet();
    private final TextLayoutEngine layoutEngine = new TextLayoutEngine();
    private final GlyphMapper glyphMapper = new GlyphMapper();

    /**
     * With no state resolver, alpha comes only from the element's explicit value or the default,
     * and draw-parameter fill lookup is skipped.
     */
    public TextRendererImpl() {
        this(null, null, null);
    }

    /**
     * A supplied colorResolver wins; colorSpaceLookup is consulted only to build the default
     * resolver when none is given, and stateResolver may stay null.
     */
    public TextRendererImpl(final ColorResolver colorResolver,
                            final GraphicsStateResolver stateResolver,
                            final ColorResolver.ColorSpaceLookup colorSpaceLookup) {
        this.colorResolver = colorResolver != null
                ? colorResolver
                : new ColorResolver(colorSpaceLookup == null ? null : colorSpaceLookup::getColorSpace);
        this.stateResolver = stateResolver;
    }

    @Override
    public String getName() {
        return "TextRenderer";
    }

    /**
     * {@inheritDoc}
     *
     * <p>执行顺序契约：断言与空值跳过 → 布局 → 图元级 alpha/fill → 字形映射。非法类型、
     * 缺字体和空字形都不会抛出到调度层。</p>
     */
    @Override
    public List<ContentCommand> render(final Object element, final RenderContext context) {
        // The instanceof test also rejects null, which is logged as the string "null".
        if (!(element instanceof TextObject)) {
            logger.warn("{} 收到非文字对象，已跳过：{}", getName(), element == null ? "null" : element.getClass().getName());
            return Collections.emptyList();
        }
        if (context == null) {
            logger.warn("{} 缺少渲染上下文，已跳过", getName());
            return Collections.emptyList();
        }

        final TextObject textObject = (TextObject) element;
        // Any runtime failure inside rendering is logged with the object ID and swallowed, so one
        // bad element does not abort the rest of the page.
        try {
            return renderText(textObject, context);
        } catch (RuntimeException e) {
            logger.warn("文字图元渲染失败，已跳过：" + textObject.getObjID(), e);
            return Collections.emptyList();
        }
    }

    private List<ContentCommand> renderText(final TextObject textObject, final RenderContext context) {
        final OfdText text = OfdTextAdapter.adapt(textObject);
        // An element with no text codes draws nothing and needs no font.
        if (text.getTextCodes().isEmpty()) {
            return Collections.emptyList();
        }

        final TrueTypePdfFont font = selectFont(textObject, context);
        if (font == null) {
            logger.warn("文字图元 {} 没有可用字体，已跳过", textObject.getObjID());
            return Collections.emptyList();
        }
        // Substitution still renders with the replacement font; it is only reported.
        if (font.isSubstituted()) {
            logger.warn("文字图元 {} 使用的字体 {} 已替换为 {}", textObject.getObjID(),
                    textObject.getFont(), font.getFamilyName());
        }

        // Size is the OFD size in pt times the average scale of the element CTM and of the current
        // CTM; for example a 5 mm size under element scale 2 and CTM scale 1.5 gives mmToPt(5) ×
        // 3.
        final double fontSizePt = CoordSystem.mmToPt(text.getSizeMm())
                * elementScale(text)
                * matrixScale(context.getCurrentCtm());
        // Horizontal scale widens only the advance, not the glyph size. The advance is converted
        // back to mm because the layout engine works in mm. It is taken at the unscaled size, as
        // the element and current CTMs are applied to the laid-out positions afterwards.
        double nominalAdvancePt = font.nominalAdvancePt(CoordSystem.mmToPt(text.getSizeMm())) * text.getHScale();
        final TextLayout layout = layoutEngine.layout(text, CoordSystem.ptToMm(nominalAdvancePt));
        // Layout warnings come from the unscaled layout; the scaled layout carries the same list
        // forward.
        final TextLayout scaledLayout = elementPositions(text, layout);

        // These are logged at debug for every element without deduplication, unlike glyph warnings
        // below.
        for (String warning : layout.getWarnings()) {
            logger.debug("文字图元 {}：{}", textObject.getObjID(), warning);
        }
        if (scaledLayout.isEmpty()) {
            return Collections.emptyList();
        }

        // Maps absolute mm through the current CTM into page space using the page origin and
        // height; glyph positions are placed through this matrix.
        final AffineMatrix base = CoordSystem.absoluteToPage(
                context.getCurrentCtm(),
                context.getPageX0Mm(),
                context.getPageY0Mm(),
                context.getPageHeightMm());
        final EffectiveDrawParam inherited = context.getInheritedDrawParam();
        // Alpha is resolved before colour so the colour carries the unit opacity, and that opacity
        // is reused for SetAlpha.
        final Integer unitAlpha = effectiveAlpha(textObject, inherited);
        final PdfColor color = textColor(textObject, unitAlpha, inherited);
        final float alpha = color.getOpacity();
        final AffineMatrix orientation = textOrientation(text, base);
        final List<String> warnings = new ArrayList<String>();
        final double strokeWidthPt = boldStrokeWidthPt(textObject, fontSizePt);
        final TextCommand command = glyphMapper.map(
                text, scaledLayout, font, fontSizePt, base, orientation, color, warnings, strokeWidthPt);
        // When no command is produced, nothing is drawn and the warnings collected in this call
        // are not logged.
        if (command == null) {
            return Collections.emptyList();
        }
        for (String warning : warnings) {
            // add returns false for text already seen, which silences repeats.
            if (reportedGlyphWarnings.add(warning)) {
                logger.warn("[{}] 文字图元 {}：{}", "OFD2PDF", textObject.getObjID(), warning);
            }
        }

        // SetAlpha is emitted only when the element or its fill colour sets alpha explicitly;
        // otherwise the opacity travels only inside the colour.
        final boolean alphaExplicit = textObject.getAlphaExplicit() != null
                || (textObject.getFillColor() != null && textObject.getFillColor().getAlphaExplicit() != null);
        final List<ContentCommand> commands = new ArrayList<ContentCommand>(4);
        // Save and restore bracket the command so a SetAlpha here cannot leak into later content.
        commands.add(SaveState.INSTANCE);
        if (alphaExplicit) {
            commands.add(SetAlpha.of(alpha));
        }
        commands.add(command);
        commands.add(RestoreState.INSTANCE);
        return commands;
    }

    /**
       * 判断字重阈值行为。
       */
private static double boldStrokeWidthPt(final TextObject textObject, final double fontSizePt) {
        final Weight weight;
        try {
            weight = textObject.getWeight();
        } catch (final RuntimeException e) {
            logger.warn("[{}] 文字图元 {} 的 Weight 无法识别，按非粗体处理：{}",
                    "OFD2PDF", textObject.getObjID(), e.getMessage());
            return 0d;
        }
        if (weight == null || weight.getWeight() == null || weight.getWeight() < 700) {
            return 0d;
        }
        return BOLD_STROKE_RATIO * fontSizePt;
    }

    /**
       * 应用元素自身 CTM 后得到的局部 mm。
       */
private static TextLayout elementPositions(final OfdText text, final TextLayout layout) {
        if (text.getCtm() == null || layout.isEmpty()) {
            return layout;
        }
        final AffineMatrix ctm = CoordSystem.fromCtm(text.getCtm());
        final OfdBox box = text.getBoundary();
        final double bx = box == null ? 0d : box.getX();
        final double by = box == null ? 0d : box.getY();
        final List<TextLayout.PlacedGlyph> glyphs = new ArrayList<TextLayout.PlacedGlyph>(layout.getGlyphs().size());
        for (TextLayout.PlacedGlyph g : layout.getGlyphs()) {
            final double[] moved = ctm.transform(g.getX() - bx, g.getY() - by);
            glyphs.add(new TextLayout.PlacedGlyph(
                    g.getText(), g.getCodePoints(), g.getExplicitGlyphId(),
                    bx + moved[0], by + moved[1], g.getAdvanceMm(), g.isShared()));
        }
        return new TextLayout(glyphs, layout.getWarnings());
    }

    /**
       * 构造字形方向矩阵（剔除平移并去除整体缩放）。
       */
private static AffineMatrix textOrientation(final OfdText text, final AffineMatrix base) {
        final AffineMatrix element = text.getCtm() == null
                ? AffineMatrix.IDENTITY : CoordSystem.fromCtm(text.getCtm());
        final AffineMatrix elementDirection =
                new AffineMatrix(element.getA(), -element.getB(), -element.getC(), element.getD(), 0d, 0d);
        final AffineMatrix containerDirection =
                new AffineMatrix(base.getA(), base.getB(), -base.getC(), -base.getD(), 0d, 0d);
        final AffineMatrix direction = elementDirection.multiply(containerDirection);
        final double sx = Math.hypot(direction.getA(), direction.getB());
        final double sy = Math.hypot(direction.getC(), direction.getD());
        final double scale = (sx + sy) / 2d;
        if (scale <= 0d || Math.abs(scale - 1d) < 1e-12) {
            return direction;
        }
        return new AffineMatrix(direction.getA() / scale, direction.getB() / scale,
                direction.getC() / scale, direction.getD() / scale, 0d, 0d);
    }

    /**
     * Average of the lengths of (a, b) and (c, d); a=2, b=0, c=0, d=3 gives 2.5. A null matrix or
     * non-positive result falls back to 1.
     */
    private static double matrixScale(final AffineMatrix ctm) {
        if (ctm == null) {
            return 1d;
        }
        final double sx = Math.hypot(ctm.getA(), ctm.getB());
        final double sy = Math.hypot(ctm.getC(), ctm.getD());
        final double scale = (sx + sy) / 2d;
        return scale <= 0d ? 1d : scale;
    }

    /**
     * Same averaging as matrixScale, applied to the element's own CTM, with 1 when it is absent or
     * degenerate.
     */
    private static double elementScale(final OfdText text) {
        if (text.getCtm() == null) {
            return 1d;
        }
        final AffineMatrix ctm = CoordSystem.fromCtm(text.getCtm());
        final double sx = Math.hypot(ctm.getA(), ctm.getB());
        final double sy = Math.hypot(ctm.getC(), ctm.getD());
        final double scale = (sx + sy) / 2d;
        return scale <= 0d ? 1d : scale;
    }

    /**
     * Needs both a Font reference and a FontSelectorImpl; the resolved resource is passed to
     * select when found, otherwise the raw ID string, and any non-TrueType result counts as no
     * font.
     */
    private TrueTypePdfFont selectFont(final TextObject textObject, final RenderContext context) {
        if (textObject.getFont() == null) {
            logger.warn("文字图元 {} 缺少 Font 属性，已跳过", textObject.getObjID());
            return null;
        }
        if (!(context.getFontSelector() instanceof FontSelectorImpl)) {
            logger.warn("渲染上下文没有可用的字体选择器，文字图元 {} 已跳过", textObject.getObjID());
            return null;
        }
        final FontSelectorImpl selector = (FontSelectorImpl) context.getFontSelector();
        final String resourceId = textObject.getFont().toString();
        final Object resource = selector.resolveFont(resourceId);
        final PdfFontRef ref = selector.select(
                Collections.singletonList(resource == null ? resourceId : resource), context);
        return ref instanceof TrueTypePdfFont ? (TrueTypePdfFont) ref : null;
    }

    /**
     * Without a state resolver, the explicit alpha or the default is used. Otherwise inherited
     * parameters are merged with the element's draw parameter, and unit attributes, including the
     * explicit alpha, are applied on top.
     */
    private Integer effectiveAlpha(final TextObject textObject, final EffectiveDrawParam inherited) {
        final Integer explicit = textObject.getAlphaExplicit();
        if (stateResolver == null) {
            return explicit == null ? EffectiveDrawParam.DEFAULT_ALPHA : explicit.intValue();
        }
        final EffectiveDrawParam params = stateResolver.applyUnitAttributes(
                stateResolver.resolveInherited(inherited, textObject.getDrawParam()),
                textObject.getLineWidth(), textObject.getCapExplicit(), textObject.getJoinExplicit(),
                textObject.getMiterLimit(), textObject.getDashPattern(), explicit);
        return params.getAlpha();
    }

    /**
     * Fill precedence is the element's own fill, then an inherited CT_Color fill, then the
     * draw-parameter chain (only with a state resolver); if the resolver yields nothing, black
     * with the unit opacity is used.
     */
    private PdfColor textColor(final TextObject textObject, final Integer unitAlpha,
                               final EffectiveDrawParam inherited) {
        CT_Color fillColor = textObject.getFillColor();
        if (fillColor == null && inherited != null && inherited.getFillColor() instanceof CT_Color) {
            fillColor = (CT_Color) inherited.getFillColor();
        }
        if (fillColor == null && stateResolver != null) {
            fillColor = drawParamFillColor(textObject.getDrawParam());
        }
        final PdfColor color = colorResolver.resolve(fillColor, unitAlpha, "文字");
        return color != null ? color : PdfColor.BLACK.withOpacity(ColorResolver.opacity(unitAlpha));
    }

    /**
     * Follows Relative links for at most 8 draw parameters, so a cycle ends; the first parameter
     * with a fill wins, and an unresolvable ID stops the search with null.
     */
    private CT_Color drawParamFillColor(final ST_RefID ref) {
        int depth = 0;
        CT_DrawParam param;
        for (ST_RefID current = ref; depth < 8 && current != null;
             current = param.getRelative(), depth++) {
            param = stateResolver.getDrawParam(current.toString());
            if (param == null) {
                return null;
            }
            if (param.getFillColor() != null) {
                return param.getFillColor();
            }
        }
        return null;
    }

    /**
     * Length of the first column only; a short or null array, or a zero, NaN or infinite length,
     * gives 1.
     */
    private static double ctmScale(final double[] ctm) {
        if (ctm == null || ctm.length < 4) {
            return 1d;
        }
        final double scale = Math.hypot(ctm[0], ctm[1]);
        return scale > 0d && !Double.isNaN(scale) && !Double.isInfinite(scale) ? scale : 1d;
    }
}
