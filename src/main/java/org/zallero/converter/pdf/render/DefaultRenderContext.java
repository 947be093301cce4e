/*
 * Holds the per-page state that renderers read: page size and origin in mm, the current
 * transformation matrix, the PDF page container, the font selector, an appearance-stream flag and
 * optionally inherited draw parameters. The constructors chain from seven to eight to nine
 * arguments, and only the nine-argument one validates and stores the values. Nothing is mutated
 * after construction, so withCtm and withInheritedDrawParam return copies that differ in one
 * field. A nested render step can therefore change its matrix or draw parameters without altering
 * the caller's context, while every copy shares the same page content and font selector objects.
 */
package org.zallero.converter.pdf.render;

import org.zallero.converter.pdf.font.FontSelector;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.PdfPageContent;

/**
 * 渲染上下文的默认实现。
 *
 * <p>不可变：{@link #withCtm(AffineMatrix)} 与 {@link #withInheritedDrawParam(EffectiveDrawParam)} 均返回新实例。</p>
 *
 * <p>对外契约见 {@link RenderContext}。</p>
 */
final class DefaultRenderContext implements RenderContext {

    private final double pageWidthMm;
    private final double pageHeightMm;
    private final double pageX0Mm;
    private final double pageY0Mm;
    /**
     * Never null after construction, because a null argument is replaced by the identity matrix.
     */
    private final AffineMatrix ctm;
    /**
     * The same container object is passed to every derived copy, so drawing through any copy
     * writes into one page.
     */
    private final PdfPageContent pageContent;
    /**
     * Not null-checked, so this may be null and callers of getFontSelector must cope with that.
     */
    private final FontSelector fontSelector;
    private final boolean appearance;
    /**
     * Null means no inherited parameters are carried.
     */
    private final org.zallero.converter.pdf.render.EffectiveDrawParam inheritedDrawParam;

    /**
     * 构造页面级初始上下文。
     *
     * @param pageWidthMm   页宽（mm）
     * @param pageHeightMm  页高（mm，ofd 坐标系）
     * @param ctm           初始 CTM，null 时使用单位矩阵
     * @param pageContent   页面级 PDF 容器
     * @param fontSelector  字体选择器
     */
    DefaultRenderContext(double pageWidthMm,
                         double pageHeightMm,
                         double pageX0Mm,
                         double pageY0Mm,
                         AffineMatrix ctm,
                         PdfPageContent pageContent,
                         FontSelector fontSelector) {
        // Page-level entry point: appearance is false and no draw parameter is inherited.
        this(pageWidthMm, pageHeightMm, pageX0Mm, pageY0Mm, ctm, pageContent,
                fontSelector, false);
    }

    /**
     * 构造普通或"外观流"渲染上下文。
     *
     * @param appearance true 表示当前处于外观流渲染中
     */
    DefaultRenderContext(double pageWidthMm,
                         double pageHeightMm,
                         double pageX0Mm,
                         double pageY0Mm,
                         AffineMatrix ctm,
                         PdfPageContent pageContent,
                         FontSelector fontSelector,
                         boolean appearance) {
        // Delegates with a null inherited draw parameter.
        this(pageWidthMm, pageHeightMm, pageX0Mm, pageY0Mm, ctm, pageContent,
                fontSelector, appearance, null);
    }

    /**
     * 构造普通或外观流渲染上下文，并可携带继承的有效绘制参数。
     *
     * @param inheritedDrawParam 继承的有效绘制参数（可 null）
     */
    DefaultRenderContext(double pageWidthMm,
                         double pageHeightMm,
                         double pageX0Mm,
                         double pageY0Mm,
                         AffineMatrix ctm,
                         PdfPageContent pageContent,
                         FontSelector fontSelector,
                         boolean appearance,
                         org.zallero.converter.pdf.render.EffectiveDrawParam inheritedDrawParam) {
        // Page content is the only required argument; every other reference argument is accepted
        // as given.
        if (pageContent == null) {
            throw new IllegalArgumentException("页面内容不能为空");
        }
        this.pageWidthMm = pageWidthMm;
        this.pageHeightMm = pageHeightMm;
        this.pageX0Mm = pageX0Mm;
        this.pageY0Mm = pageY0Mm;
        // This substitution also applies to withCtm(null), because that method goes through this
        // constructor and so also yields the identity matrix.
        this.ctm = ctm == null ? AffineMatrix.IDENTITY : ctm;
        this.pageContent = pageContent;
        this.fontSelector = fontSelector;
        this.appearance = appearance;
        this.inheritedDrawParam = inheritedDrawParam;
    }

    @Override
    public double getPageWidthMm() {
        return pageWidthMm;
    }

    @Override
    public double getPageHeightMm() {
        return pageHeightMm;
    }

    @Override
    public double getPageX0Mm() {
        return pageX0Mm;
    }

    @Override
    public double getPageY0Mm() {
        return pageY0Mm;
    }

    @Override
    public org.zallero.converter.pdf.render.EffectiveDrawParam getInheritedDrawParam() {
        return inheritedDrawParam;
    }

    @Override
    public RenderContext withInheritedDrawParam(org.zallero.converter.pdf.render.EffectiveDrawParam param) {
        // Copies every field except the draw parameter, so passing null clears any inherited
        // parameter in the copy.
        return new DefaultRenderContext(pageWidthMm, pageHeightMm, pageX0Mm, pageY0Mm,
                ctm, pageContent, fontSelector, appearance, param);
    }

    @Override
    public boolean isAppearanceContext() {
        return appearance;
    }

    @Override
    public AffineMatrix getCurrentCtm() {
        return ctm;
    }

    @Override
    public RenderContext withCtm(AffineMatrix newCtm) {
        // The new matrix replaces the current one rather than being multiplied onto it, so callers
        // must pass the already-combined matrix.
        return new DefaultRenderContext(pageWidthMm, pageHeightMm, pageX0Mm, pageY0Mm,
                newCtm, pageContent, fontSelector, appearance, inheritedDrawParam);
    }

    @Override
    public PdfPageContent getPageContent() {
        return pageContent;
    }

    @Override
    public FontSelector getFontSelector() {
        return fontSelector;
    }
}
