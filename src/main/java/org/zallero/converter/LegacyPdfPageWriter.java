/*
 * Turns one OFD page into a PDF page. appendPage renders the page into content commands through a
 * prepared pipeline and adds a page sized from the OFD page box. It then replays the commands into
 * that page's content stream, passing text commands to a text writer whose fonts come from the
 * pipeline's font registry. pageNumOf maps a PageInfo to its 1-based position in the reader's page
 * list.
 */
package org.zallero.converter;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.model.Box;
import org.zallero.converter.pdf.model.PdfPageContent;
import org.zallero.converter.pdf.model.TextCommand;
import org.zallero.converter.pdf.render.PageRendererImpl;
import org.zallero.converter.pdf.write.PdfCommandReplayer;
import org.zallero.converter.pdf.write.PdfFontFactory;
import org.zallero.converter.pdf.write.PdfPathFactory;
import org.zallero.converter.pdf.write.PdfTextWriter;
import org.zallero.core.basicStructure.pageObj.Page;
import org.zallero.reader.OFDReader;
import org.zallero.reader.PageInfo;

/**
 * 根据已创建的 {@link PageRendererImpl.RenderPipeline} 将单页 PathCommand / TextCommand 写入 PDF。
 */
final class LegacyPdfPageWriter {
    private LegacyPdfPageWriter() {
    }

    static PDPage appendPage(PDDocument document, OFDReader ofdReader,
                                PageRendererImpl.RenderPipeline pipeline, int pageNum) throws IOException {
        if (document == null || ofdReader == null || pipeline == null) {
            throw new IllegalArgumentException("PDF 文档、OFD 解析器与渲染管线不能为空");
        }

        // The registry is told a new page begins before rendering, because the same registry later
        // resolves this page's font resource names in the text callback.
        pipeline.registry().newPage();

        // 1. 渲染 OFD 页面为 PDF 内容命令
        Page ofdPage = ofdReader.getPage(pageNum);
        PdfPageContent content = pipeline.pageRenderer().renderPage(ofdPage, pipeline.fontSelector());

        // 2. 创建 PDF 页面
        Box pageBox = PageRendererImpl.pageBox(ofdPage, ofdReader).toPdfBox();
        float x = (float) pageBox.getX();
        float y = (float) pageBox.getY();
        float pw = (float) pageBox.getWidth();
        float ph = (float) pageBox.getHeight();
        // The OFD box is converted to PDF box coordinates and cast to float for PDRectangle, which
        // takes lower-left x, lower-left y, width and height.
        PDPage pdPage = new PDPage(new PDRectangle(x, y, pw, ph));
        // 显式写入与 MediaBox 相同的 CropBox
        pdPage.setCropBox(new PDRectangle(x, y, pw, ph));
        document.addPage(pdPage);

        // 3. 写入内容流
        PdfCommandReplayer pathReplayer = new PdfCommandReplayer(new PdfPathFactory());
        PdfTextWriter textWriter = new PdfTextWriter(new PdfFontFactory());
        TrueTypePdfFont.Registry registry = pipeline.registry();

        try (PDPageContentStream contentStream = new PDPageContentStream(document, pdPage)) {
            PDResources resources = pdPage.getResources();
            // A page without a resource dictionary gets a new one, so resources written during
            // replay have somewhere to be registered.
            if (resources == null) {
                resources = new PDResources();
                pdPage.setResources(resources);
            }
            // This copy exists because the lambda below can only capture effectively final
            // variables, and resources may be reassigned above.
            PDResources pageResources = resources;
            // 回放内容命令，文字命令交由 textWriter 写入
            pathReplayer.replay(document, contentStream, pageResources, content.getCommands(),
                    command -> {
                        // The callback returns false for every non-text command and true for every
                        // text command, including text commands skipped below.
                        if (!(command instanceof TextCommand)) {
                            return false;
                        }
                        TextCommand text = (TextCommand) command;
                        TrueTypePdfFont font = registry.lookupByResourceName(text.getFontRef());
                        if (font == null) {
                            // 字体未找到时跳过该文字命令
                            return true;
                        }
                        textWriter.write(document, pdPage, contentStream, pageResources, font, text);
                        return true;
                    });
        }

        return pdPage;
    }

    /**
     * 尝试定位页面在 OFD 逻辑文档顺序中的 1-based 页码。
     *
     * <p>通过 {@link OFDReader#getPageList()} 的对象身份定位（含 ID 兜底）。
     * 找不到时返回 -1。
     *
     * @param reader    OFD 解析器
     * @param pageInfo  当前页的 {@link PageInfo}
     * @return 1-based 页码，未找到返回 -1
     */
    static int pageNumOf(OFDReader reader, PageInfo pageInfo) {
        // A null reader, null page info or null page list each yields -1 rather than an exception.
        if (reader == null || pageInfo == null) {
            return -1;
        }
        List<PageInfo> pages = reader.getPageList();
        if (pages == null) {
            return -1;
        }
        // 先按对象身份比较
        for (int i = 0; i < pages.size(); i++) {
            // Reference equality is tried first, so the exact object from the reader matches even
            // if its ID is null.
            if (pages.get(i) == pageInfo) {
                return i + 1;
            }
        }
        // 兜底：对象不同但 ID 相同
        String id = pageInfo.getId() == null ? null : pageInfo.getId().toString();
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < pages.size(); i++) {
            PageInfo candidate = pages.get(i);
            if (candidate != null && candidate.getId() != null
                    && id.equals(candidate.getId().toString())) {
                return i + 1;
            }
        }
        return -1;
    }
}
