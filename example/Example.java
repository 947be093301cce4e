/*
 * Runs a round trip on one OFD file. It exports the file to a PDF and to per-page PNG images,
 * converts that PDF back into a new OFD page by page, and exports the new OFD to a second PDF.
 * Each step reads the file written by the step before it, so the try blocks must stay in this
 * order, and each writer is closed before the next step opens its output.
 */
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.zallero.converter.export.CanvasImageExporter;
import org.zallero.converter.export.PDFExporter;
import org.zallero.converter.pdf.textobj.OfdTextObjectConverter;
import org.zallero.converter.pdf.textobj.PdfFontRegistry;
import org.zallero.graphics2d.OFDGraphicsDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 示例：OFD 转 PDF 与 PNG，再把该 PDF 转回 OFD，并再转为 PDF。
 * <p>
 * 用法：java -cp ... example/Example.java input.ofd outputDir
 */
public class Example {

    /**
     * Millimetres per PDF point: 25.4 mm per inch divided by 72 points per inch, about 0.3528. An
     * A4 media box of 595 × 842 pt becomes about 209.9 × 297.0 mm.
     */
    private static final float PT_TO_MM = 25.4f / 72;

    public static void main(String[] args) throws Exception {
        // args[0] is the input OFD and args[1] the output directory, which createDirectories makes
        // together with any missing parents.
        Path ofd = Paths.get(args[0]);
        Path out = Files.createDirectories(Paths.get(args[1]));

        // OFD → PDF
        Path pdf = out.resolve("document.pdf");
        try (PDFExporter exporter = new PDFExporter(ofd, pdf)) {
            exporter.export();
        }
        // OFD → PNG 页面
        try (CanvasImageExporter exporter = new CanvasImageExporter(ofd, out)) {
            exporter.export();
            System.out.println("PNG: " + exporter.getImgFilePaths());
        }
        // PDF → OFD
        Path back = out.resolve("from-pdf.ofd");
        // Loads the PDF written by the first exporter, which its try block has already closed.
        try (PDDocument document = Loader.loadPDF(pdf.toFile());
             OFDGraphicsDocument ofdDoc = new OFDGraphicsDocument(back)) {
            PdfFontRegistry fonts = new PdfFontRegistry(ofdDoc);
            // Font registration and the final flush are passed to the converter as callbacks, so
            // the registry receives fonts as the converter reports them.
            OfdTextObjectConverter converter = new OfdTextObjectConverter(document, ofdDoc,
                    fonts::registerFont, (doc, registered) -> fonts.flush());
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                PDRectangle box = document.getPage(i).getMediaBox();
                // Each OFD page gets the PDF media box converted to millimetres, and the same
                // factor is passed as the content scale.
                converter.renderPage(i, ofdDoc.newPage(box.getWidth() * PT_TO_MM, box.getHeight() * PT_TO_MM), PT_TO_MM);
            }
            // finish runs after the last page and inside the try block, so it completes before the
            // OFD document is closed.
            converter.finish();
        }
        // 转出的 OFD 再转 PDF
        try (PDFExporter exporter = new PDFExporter(back, out.resolve("from-pdf.pdf"))) {
            exporter.export();
        }
        System.out.println("PDF: " + pdf + ", OFD: " + back + ", PDF: " + out.resolve("from-pdf.pdf"));
    }
}
