/*
 * Turns a laid-out text run into one PDF text command in two passes over the layout's glyphs. The
 * first pass resolves each glyph to an encoded glyph id and registers its code points with the
 * font for ToUnicode. The second pass places each glyph relative to the first glyph, in the
 * rotated character axes, and registers its advance with the font as a document width. Mapping
 * therefore changes the font object as a side effect. Both passes walk the same glyph list in the
 * same order, so entry i of the id list always belongs to glyph i.
 */
package org.zallero.converter.pdf.render.text;

import java.util.ArrayList;
import java.util.List;

import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.GlyphRun;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.converter.pdf.model.TextCommand;

/**
 * 字形映射：把 {@link TextLayout} 转成 PDF 的 {@link TextCommand}——记录 pt 坐标、ToUnicode
 * 与字形 advance。
 */
public final class GlyphMapper {

    /**
     * 把 TextObject 与其布局结果映射为 TextCommand。
     *
     * @return 单次 TextCommand；布局为空时返回 null
     */
    public TextCommand map(OfdText text, TextLayout layout, TrueTypePdfFont font,
                           double fontSizePt, AffineMatrix baseMatrix,
                           AffineMatrix orientation,
                           PdfColor color,
                           List<String> warnings) {
        // Delegates with a stroke width of 0.0.
        return map(text, layout, font, fontSizePt, baseMatrix, orientation, color, warnings, 0.0);
    }

    /**
     * 同上，额外带入描边宽。
     */
    public TextCommand map(OfdText text, TextLayout layout, TrueTypePdfFont font,
                           double fontSizePt, AffineMatrix baseMatrix,
                           AffineMatrix orientation,
                           PdfColor color,
                           List<String> warnings,
                           double strokeWidthPt) {
        // A null or empty layout yields null instead of a command with no runs.
        if (layout == null || layout.isEmpty()) {
            return null;
        }
        // 第一轮：解析字形号并登记 ToUnicode
        List<int[]> glyphCodes = new ArrayList<>(layout.getGlyphs().size());
        for (TextLayout.PlacedGlyph pg : layout.getGlyphs()) {
            int gid = resolveGlyph(font, pg, warnings);
            // Each id is wrapped in a one-element array, and only index 0 is read afterwards.
            glyphCodes.add(new int[]{gid});
            font.registerUnicode(gid, pg.getCodePoints());
        }
        // The character-direction rotation is combined with the optional orientation; when
        // orientation is null, only the character direction applies.
        AffineMatrix effectiveCharRotation = rotationMatrix(text.getCharDirectionDeg());
        if (orientation != null) {
            effectiveCharRotation = effectiveCharRotation.multiply(orientation);
        }
        // 第二轮：以首字形为原点，算各字形在旋转轴系下的位移（pt）
        TextLayout.PlacedGlyph firstGlyph = layout.getGlyphs().get(0);
        double[] firstPage = baseMatrix.transform(firstGlyph.getX(), firstGlyph.getY());
        // The linear part comes from the rotation and the translation from the first glyph's page
        // position, so the first glyph always gets offset (0, 0). For example, a first glyph
        // mapped to (100, 700) pt gives a translation of (100, 700).
        AffineMatrix textMatrix = new AffineMatrix(
                effectiveCharRotation.getA(), effectiveCharRotation.getB(),
                effectiveCharRotation.getC(), effectiveCharRotation.getD(),
                firstPage[0], firstPage[1]);
        // Page-space offsets from the first glyph are passed through the inverse rotation, so each
        // run's x/y lies along the rotated text axes that the text matrix applies again.
        AffineMatrix inverseRotation = effectiveCharRotation.inverse();
        final List<GlyphRun> glyphRuns = new ArrayList<>(layout.getGlyphs().size());
        for (int i = 0; i < layout.getGlyphs().size(); i++) {
            TextLayout.PlacedGlyph pg = layout.getGlyphs().get(i);
            double[] pagePt = baseMatrix.transform(pg.getX(), pg.getY());
            double[] rotatedPt = inverseRotation.transform(
                    pagePt[0] - firstPage[0], pagePt[1] - firstPage[1]);
            // The advance in pt is registered below as 1000 units per font size; for example, 6 pt
            // at a 12 pt size registers 500.
            double advancePt = fontAdvancePt(font, pg.getAdvanceMm(), glyphCodes.get(i)[0], fontSizePt);
            // 以 1000 单位/字号登记文档自定义 advance
            font.registerDocumentAdvance(glyphCodes.get(i)[0],
                    (float) (advancePt * 1000.0 / fontSizePt));
            glyphRuns.add(new GlyphRun(glyphCodes.get(i)[0], pg.getText(),
                    rotatedPt[0], rotatedPt[1], advancePt));
        }
        return new TextCommand(font.getResourceName(), fontSizePt, textMatrix,
                glyphRuns, color, strokeWidthPt);
    }

    /**
     * 文档 advance（mm）→ pt；advance 缺失或不为正时回落到 {@link #metricsAdvancePt}。
     */
    static double fontAdvancePt(TrueTypePdfFont font, double advanceMm, int gid, double fontSizePt) {
        // Only a strictly positive document advance is used; 0 or a negative value falls back to
        // the font's own metrics.
        if (advanceMm > 0.0) {
            return CoordSystem.mmToPt(advanceMm);
        }
        return metricsAdvancePt(font, gid, fontSizePt);
    }

    /**
     * 字体度量中该字形的 advance（pt）。
     */
    static double metricsAdvancePt(TrueTypePdfFont font, int gid, double fontSizePt) {
        return font.glyphAdvancePt(gid, fontSizePt);
    }

    /** 解析字形号：共享字形直接用显式字形号，其余按显式字形号与码点解析 */
    private static int resolveGlyph(TrueTypePdfFont font, TextLayout.PlacedGlyph pg,
                                    List<String> warnings) {
        if (pg.isShared()) {
            // 共享字形：显式字形号缺省时用 0
            return font.encodeGlyph(pg.getExplicitGlyphId() >= 0 ? pg.getExplicitGlyphId() : TrueTypePdfFont.NOTDEF_GLYPH);
        }
        // The explicit id, the code points and the warnings list are all handed to the font's
        // resolver, and its result is then encoded like a shared glyph.
        int gid = font.resolveGlyphId(pg.getExplicitGlyphId(), pg.getCodePoints(), warnings);
        return font.encodeGlyph(gid);
    }

    /**
     * 字符方向角 → 旋转矩阵：角度 θ 映射为 -θ 的旋转（{@code M = [cos, sin; -sin, cos]}），0° 时为单位阵。
     */
    static AffineMatrix rotationMatrix(double degrees) {
        // Directions coming from OfdText are snapped to exact right angles, so the exact
        // comparison catches 0.
        if (degrees == 0.0) {
            return AffineMatrix.IDENTITY;
        }
        // OFD 的 y 轴向下，PDF 的 y 轴向上，所以这里取反。
        double rad = Math.toRadians(-degrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // For example, 90 degrees gives rad = -π/2, cos ≈ 0 and sin = -1, so the matrix is (0, -1,
        // 1, 0, 0, 0).
        return new AffineMatrix(cos, sin, -sin, cos, 0, 0);
    }
}
