package org.zallero.converter.pdf.textobj;

import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * GID 解析回调：把字体的原始字形索引转换为写入 CGTransform 的 GID。
 */
@FunctionalInterface
public interface GidResolver {

    /**
     * 解析字形对应写入 CGTransform 的 GID。
     *
     * @param font     字形所属字体
     * @param rawGlyph 原始字形索引
     * @return 写入 CGTransform 的 GID
     */
    int resolve(PDFont font, int rawGlyph);
}
