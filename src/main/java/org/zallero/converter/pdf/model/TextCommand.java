package org.zallero.converter.pdf.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文字绘制指令。
 *
 * <p>不变量：fontRef 非空；fontSizePt>0；textMatrix 非空；glyphs 至少 1 条；color 非空。
 */
public final class TextCommand extends AbstractCommand {

    /** 字体资源引用。 */
    private final String fontRef;

    /** 字号（pt）。 */
    private final double fontSizePt;

    /** 文本空间矩阵（Tm）。 */
    private final AffineMatrix textMatrix;

    /** 字形序列（按书写顺序）。 */
    private final List<GlyphRun> glyphs;

    /** 文字颜色。 */
    private final PdfColor color;

    /**
     * 加粗描边宽度（pt），{@code <= 0} 时取 0，表示不描边。
     */
    private final double strokeWidthPt;

    /**
     * 构造文字指令（无描边加粗，page 坐标空间）。
     *
     * @param fontRef     字体资源引用（非空）
     * @param fontSizePt  字号（pt，&gt;0）
     * @param textMatrix  文本矩阵（非空）
     * @param glyphs      字形序列（非空，至少 1 条）
     * @param color       颜色（非空）
     */
    public TextCommand(String fontRef, double fontSizePt, AffineMatrix textMatrix,
                       List<GlyphRun> glyphs, PdfColor color) {
        // All four constructors funnel into the last one, so validation and normalization live in
        // one place.
        this(CoordSpace.PAGE, fontRef, fontSizePt, textMatrix, glyphs, color, 0.0);
    }

    /**
     * 构造文字指令（可选加粗描边，page 坐标空间）。
     *
     * @param fontRef       字体资源引用（非空）
     * @param fontSizePt    字号（pt，&gt;0）
     * @param textMatrix    文本矩阵（非空）
     * @param glyphs        字形序列（非空，至少 1 条）
     * @param color         颜色（非空）
     * @param strokeWidthPt 加粗描边宽度（pt，{@code <= 0} 关闭）
     */
    public TextCommand(String fontRef, double fontSizePt, AffineMatrix textMatrix,
                       List<GlyphRun> glyphs, PdfColor color, double strokeWidthPt) {
        this(CoordSpace.PAGE, fontRef, fontSizePt, textMatrix, glyphs, color, strokeWidthPt);
    }

    /**
     * 构造文字指令（无描边加粗，显式指定坐标空间）。
     *
     * @param coordSpace  坐标空间
     * @param fontRef     字体资源引用（非空）
     * @param fontSizePt  字号（pt，&gt;0）
     * @param textMatrix  文本矩阵（非空）
     * @param glyphs      字形序列（非空，至少 1 条）
     * @param color       颜色（非空）
     */
    public TextCommand(CoordSpace coordSpace, String fontRef, double fontSizePt,
                       AffineMatrix textMatrix, List<GlyphRun> glyphs, PdfColor color) {
        this(coordSpace, fontRef, fontSizePt, textMatrix, glyphs, color, 0.0);
    }

    /**
     * 构造文字指令（可选加粗描边，显式指定坐标空间）。
     *
     * @param coordSpace    坐标空间
     * @param fontRef       字体资源引用（非空）
     * @param fontSizePt    字号（pt，&gt;0）
     * @param textMatrix    文本矩阵（非空）
     * @param glyphs        字形序列（非空，至少 1 条）
     * @param color         颜色（非空）
     * @param strokeWidthPt 加粗描边宽度（pt，{@code <= 0} 关闭）
     */
    public TextCommand(CoordSpace coordSpace, String fontRef, double fontSizePt,
                       AffineMatrix textMatrix, List<GlyphRun> glyphs, PdfColor color,
                       double strokeWidthPt) {
        // The coordinate space is passed through as given and is not checked here.
        super(coordSpace);
        // An empty reference is rejected as well as null.
        if (fontRef == null || fontRef.isEmpty()) {
            throw new IllegalArgumentException("字体引用不能为空");
        }
        // The test is negated so that NaN fails too. Zero and negative sizes are also rejected.
        if (!(fontSizePt > 0)) {
            throw new IllegalArgumentException("字号必须大于 0: " + fontSizePt);
        }
        if (textMatrix == null) {
            throw new IllegalArgumentException("文本矩阵不能为空");
        }
        // An empty glyph list is rejected as well as null.
        if (glyphs == null || glyphs.isEmpty()) {
            throw new IllegalArgumentException("字形序列不能为空");
        }
        if (color == null) {
            throw new IllegalArgumentException("文字颜色不能为空");
        }
        this.fontRef = fontRef;
        this.fontSizePt = fontSizePt;
        this.textMatrix = textMatrix;
        // The list is copied before wrapping, so later changes to the caller's list do not reach
        // this command.
        this.glyphs = Collections.unmodifiableList(new ArrayList<>(glyphs));
        this.color = color;
        // NaN also maps to 0 because NaN > 0 is false. For example, -2 gives 0 and 0.5 is kept.
        this.strokeWidthPt = (strokeWidthPt > 0) ? strokeWidthPt : 0.0;
    }

    public String getFontRef() {
        return fontRef;
    }

    public double getFontSizePt() {
        return fontSizePt;
    }

    public AffineMatrix getTextMatrix() {
        return textMatrix;
    }

    public List<GlyphRun> getGlyphs() {
        return glyphs;
    }

    public PdfColor getColor() {
        return color;
    }

    /**
     * @return 加粗描边宽度（pt）；0 表示不描边
     */
    public double getStrokeWidthPt() {
        return strokeWidthPt;
    }

    /**
     * @return true 表示本指令需按加粗描边渲染（strokeWidthPt &gt; 0）
     */
    public boolean isBold() {
        // This is derived only from the stroke width; the font reference is not consulted.
        return strokeWidthPt > 0;
    }

    /** 全部字形的 Unicode 拼接。 */
    public String getUnicodeText() {
        StringBuilder sb = new StringBuilder();
        for (GlyphRun g : glyphs) {
            // Values are appended in glyph order with no separator.
            sb.append(g.getUnicode());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // The full text is rebuilt on every call, so the cost grows with the glyph count.
        return "Text(" + fontRef + " @" + fontSizePt + "pt, " + glyphs.size()
                + " glyphs, '" + getUnicodeText() + "')";
    }
}
