package org.zallero.converter.pdf.render;

import org.zallero.converter.pdf.font.FontSelector;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.PdfPageContent;

/**
 * 渲染上下文：渲染器在一次页面渲染过程中共享的环境信息。
 *
 * <p>暴露页面尺寸、当前 CTM、页面内容写入器与字体选择器。</p>
 */
public interface RenderContext {

    /**
     * 转换过程诊断日志统一前缀。
     */
    String DIAGNOSTIC_TAG = "OFD2PDF";

    /**
     * 获取页面宽（mm）
     *
     * @return 页面宽
     */
    double getPageWidthMm();

    /**
     * 获取页面高（mm）
     *
     * @return 页面高
     */
    double getPageHeightMm();

    /**
     * 获取页的原点 x0（mm）；默认 0
     *
     * @return 原点 x0（mm）
     */
    default double getPageX0Mm() {
        // Contexts that do not override this put the page origin at 0.
        return 0d;
    }

    /**
     * 获取页的原点 y0（mm）；默认 0
     *
     * @return 原点 y0（mm）
     */
    default double getPageY0Mm() {
        return 0d;
    }

    /**
     * 获取当前 CTM 仿射矩阵
     *
     * @return 当前矩阵
     */
    AffineMatrix getCurrentCtm();

    /**
     * 以新的 CTM 派生渲染上下文
     *
     * @param localCtm 局部仿射矩阵
     * @return 渲染上下文
     */
    RenderContext withCtm(AffineMatrix localCtm);

    /**
     * 获取页面内容写入器
     *
     * @return 页面内容
     */
    PdfPageContent getPageContent();

    /**
     * 当前祖先元素对子元素生效的继承绘制配置。
     *
     * @return 当前继承绘制配置，默认返回 null
     */
    default EffectiveDrawParam getInheritedDrawParam() {
        // Null means no inherited draw configuration is in effect.
        return null;
    }

    /**
     * 派生以给定继承绘制配置为当前状态的上下文。
     *
     * @param inherited 继承绘制配置
     * @return 渲染上下文；默认返回自身
     */
    default RenderContext withInheritedDrawParam(EffectiveDrawParam inherited) {
        // The default ignores the argument, so contexts that don't override it drop the inherited
        // configuration.
        return this;
    }

    /**
     * 当前上下文是否为外观子树。
     *
     * @return 是否处于外观子树，默认 false
     */
    default boolean isAppearanceContext() {
        // When true, the pattern /Matrix negates b and c and recomputes its translation.
        return false;
    }

    /**
     * 获取文档级字体选择器。
     *
     * @return 字体选择器，无返回 null
     */
    default FontSelector getFontSelector() {
        return null;
    }
}
