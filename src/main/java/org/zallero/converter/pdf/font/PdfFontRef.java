package org.zallero.converter.pdf.font;

/**
 * 页内 PDF 字体资源引用
 * <p>
 * 对应页资源字典 /Resources/Font 中的一个条目
 *
 */
public interface PdfFontRef {

    /**
     * 页资源字典中的字体资源名称
     *
     * @return 字体资源名称
     */
    String getResourceName();

    /**
     * 是否为替代字体
     *
     * @return true - 替代字体（OFD 原字体无法嵌入），false - 原字体数据
     */
    boolean isSubstituted();

    /**
     * 字体的字族名
     *
     * @return 字体字族名
     */
    String getFamilyName();

}
