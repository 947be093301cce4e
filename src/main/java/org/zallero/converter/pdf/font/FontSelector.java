package org.zallero.converter.pdf.font;

import java.util.List;

import org.zallero.converter.pdf.render.RenderContext;

/**
 * 字体选择器接口。
 * <p>
 * 根据元素与渲染上下文选择 {@link PdfFontRef}。
 * </p>
 */
public interface FontSelector {

    /**
     * 根据元素与上下文选择字体引用。
     *
     * @param elements 待选择字体的元素列表
     * @param context  渲染上下文
     * @return 字体引用
     */
    PdfFontRef select(List<?> elements, RenderContext context);
}
