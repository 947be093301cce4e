package org.zallero.converter.pdf.render;

import org.zallero.converter.pdf.font.FontSelector;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.PdfPageContent;

/**
 * {@link RenderContext} 的创建方法
 */
public final class RenderContexts {

    /**
     * Holds only static factories and is never instantiated.
     */
    private RenderContexts() {
    }

    /**
     * 创建根渲染上下文
     *
     * @param pageWidthMm  页面宽（mm）
     * @param pageHeightMm 页面高（mm）
     * @param pageContent  页面内容写入器
     * @param fontSelector 文档级字体选择器
     * @return 渲染上下文
     */
    public static RenderContext create(double pageWidthMm,
                                       double pageHeightMm,
                                       PdfPageContent pageContent,
                                       FontSelector fontSelector) {
        // Origin 0,0, identity CTM, not an appearance context.
        return new DefaultRenderContext(pageWidthMm, pageHeightMm, 0d, 0d,
                AffineMatrix.IDENTITY, pageContent, fontSelector);
    }

    /**
     * 创建外观子树上下文：等同 {@link #create(double, double, double, double, PdfPageContent, FontSelector)}，
     * 但 {@link RenderContext#isAppearanceContext()} 为 true。
     *
     * @param pageX0Mm     页原点 x0（mm）
     * @param pageY0Mm     页原点 y0（mm）
     * @param pageWidthMm  页面宽（mm）
     * @param pageHeightMm 页面高（mm）
     * @param pageContent  页面内容写入器
     * @param fontSelector 文档级字体选择器
     * @return 外观上下文
     */
    public static RenderContext createAppearance(double pageX0Mm,
                                                 double pageY0Mm,
                                                 double pageWidthMm,
                                                 double pageHeightMm,
                                                 PdfPageContent pageContent,
                                                 FontSelector fontSelector) {
        // The constructor takes width and height before the origin, which is the reverse of this
        // method's parameter order. Keep the swap when editing.
        return new DefaultRenderContext(pageWidthMm, pageHeightMm, pageX0Mm, pageY0Mm,
                AffineMatrix.IDENTITY, pageContent, fontSelector, true);
    }

    /**
     * 创建根渲染上下文（含页原点）
     *
     * @param pageX0Mm     页原点 x0（mm）
     * @param pageY0Mm     页原点 y0（mm）
     * @param pageWidthMm  页面宽（mm）
     * @param pageHeightMm 页面高（mm）
     * @param pageContent  页面内容写入器
     * @param fontSelector 文档级字体选择器
     * @return 渲染上下文
     */
    public static RenderContext create(double pageX0Mm,
                                       double pageY0Mm,
                                       double pageWidthMm,
                                       double pageHeightMm,
                                       PdfPageContent pageContent,
                                       FontSelector fontSelector) {
        // Same argument reordering as createAppearance, but uses the constructor without the
        // appearance flag.
        return new DefaultRenderContext(pageWidthMm, pageHeightMm, pageX0Mm, pageY0Mm,
                AffineMatrix.IDENTITY, pageContent, fontSelector);
    }
}
