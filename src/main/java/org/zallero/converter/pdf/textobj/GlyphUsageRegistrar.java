package org.zallero.converter.pdf.textobj;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * 字形使用注册回调：用于累计内嵌字体的使用字形集合
 * （供 {@link FontSubsetTool} 做字体子集化）。
 */
@FunctionalInterface
public interface GlyphUsageRegistrar {

    /**
     * 注册内嵌字体的一次字形使用。
     *
     * @param font     字形所属字体（PDFont）
     * @param code     内容流原始字符码
     * @param rawGlyph 原始字形索引
     * @param unicode  字符 Unicode
     */
    void register(PDFont font, int code, int rawGlyph, int unicode);
}
