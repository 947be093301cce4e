/*
 * Renders a page's commands as diagnostic text and tests whether a page holds a command kind; both
 * only read the page's read-only command list, and the class is stateless and cannot be
 * instantiated.
 */
package org.zallero.converter.pdf.model;

/**
 * PDF 内容流的诊断文本表示。
 */
public final class PdfContentWriter {

    private PdfContentWriter() {
    }

    /**
     * 导出页面内容的可读文本。
     *
     * @param content 页面内容
     * @return 逐条指令的文本表示
     */
    static String dump(PdfPageContent content) {
        if (content == null) {
            throw new IllegalArgumentException("页面内容不能为空");
        }
        StringBuilder sb = new StringBuilder();
        // The header comes first: a 595.0 by 842.0 page gives "% page 595.0x842.0pt".
        sb.append("% page ")
                .append(content.getWidthPt()).append('x').append(content.getHeightPt())
                .append("pt\n");
        for (ContentCommand cmd : content.getCommands()) {
            sb.append(DumpFormatter.format(cmd)).append('\n');
        }
        return sb.toString();
    }

    /** 内容是否包含某类指令。 */
    static boolean contains(PdfPageContent content, Class<? extends ContentCommand> type) {
        if (content == null || type == null) {
            return false;
        }
        for (ContentCommand cmd : content.getCommands()) {
            // isInstance also matches subclasses, and the scan stops at the first match.
            if (type.isInstance(cmd)) {
                return true;
            }
        }
        return false;
    }
}
