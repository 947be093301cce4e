/*
 * Wraps another render context so a subtree, such as a pattern cell, renders as if on its own
 * page. Height and origin come from the wrapper, while width, CTM, page content and font selector
 * come from the wrapped context.
 */
package org.zallero.converter.pdf.render;

import org.zallero.converter.pdf.font.FontSelector;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.PdfPageContent;

/**
 * 区域子树渲染上下文包装：委托基础上下文，报告局部页高，页原点为 0。
 */
final class RegionShift implements RenderContext {

    private final RenderContext delegate;
    private final double heightMm;

    RegionShift(RenderContext delegate, double heightMm) {
        this.delegate = delegate;
        this.heightMm = heightMm;
    }

    @Override
    public double getPageWidthMm() {
        return delegate.getPageWidthMm();
    }

    @Override
    public double getPageHeightMm() {
        // PatternRenderer passes the cell height here, for example 10 for a 10 mm tall cell.
        return heightMm;
    }

    @Override
    public double getPageX0Mm() {
        return 0d;
    }

    @Override
    public double getPageY0Mm() {
        return 0d;
    }

    @Override
    public AffineMatrix getCurrentCtm() {
        return delegate.getCurrentCtm();
    }

    @Override
    public RenderContext withCtm(AffineMatrix ctm) {
        // The derived context is wrapped again, so a CTM change keeps the local height and zero
        // origin instead of returning to the wrapped context's page values.
        return new RegionShift(delegate.withCtm(ctm), heightMm);
    }

    @Override
    public PdfPageContent getPageContent() {
        return delegate.getPageContent();
    }

    @Override
    public FontSelector getFontSelector() {
        return delegate.getFontSelector();
    }
}
