/*
 * Tests PDF export of OFD packages end to end. Each test builds a sample package, often edits one
 * entry of it in place, runs PDFExporter, and then reopens the result with PDFBox to check pages,
 * structure and rendered pixels. Pixel checks render at scale 2, which is 144 dpi, and px turns
 * millimetres into those pixel indices. Sizes in points come from mm × 72 / 25.4. Two tests drive
 * lower-level parts directly: OutlineMapper on a very deep outline, and PdfCommandReplayer on fax
 * and JBIG2 data that is already encoded.
 */
package org.zallero.converter.export;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zallero.converter.GeneralConvertException;
import org.zallero.converter.pdf.font.ImageEncoding;
import org.zallero.converter.pdf.model.Box;
import org.zallero.converter.pdf.model.ImageCommand;
import org.zallero.converter.pdf.structure.OutlineMapper;
import org.zallero.converter.pdf.write.PdfCommandReplayer;
import org.zallero.converter.pdf.write.PdfPathFactory;
import org.zallero.core.basicStructure.outlines.CT_OutlineElem;
import org.zallero.reader.OFDReader;
import org.zallero.reader.SampleOfd;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PDFExporterTest {

    @TempDir
    Path dir;

    /** OFD → PDF：页序与尺寸、文字、大纲、链接、附件、文档信息、打开动作、图像、印章与注释外观底纹 */
    @Test
    void exportsPagesAndStructure() throws Exception {
        Path ofd = SampleOfd.create(dir);
        // The out folder does not exist yet, so the later load only succeeds if the exporter
        // creates it.
        Path pdf = dir.resolve("out/all.pdf");
        // The exporter is closed before Loader.loadPDF reopens the file.
        try (PDFExporter exporter = new PDFExporter(ofd, pdf)) {
            exporter.export();
        }
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            assertEquals(2, doc.getNumberOfPages());
            PDPage p1 = doc.getPage(0);
            PDPage p2 = doc.getPage(1);
            // 148 mm × 72 / 25.4 ≈ 419.5 pt, checked with a tolerance of 0.1 pt.
            assertEquals(148 * 72 / 25.4, p1.getMediaBox().getWidth(), 0.1);
            assertEquals(297 * 72 / 25.4, p2.getMediaBox().getHeight(), 0.1);
            String text = new PDFTextStripper().getText(doc);
            // All whitespace is removed so the stripper's spacing and line breaks don't matter;
            // this is why "Page two" is searched as Pagetwo.
            text = text.replaceAll("\\s+", "");
            assertTrue(text.contains("Hello") && text.contains("Sub") && text.contains("Pagetwo"), text);
            assertEquals("Sample", doc.getDocumentInformation().getTitle());
            assertEquals("Zallero", doc.getDocumentInformation().getAuthor());

            List<String> outline = new ArrayList<>();
            for (PDOutlineItem item : doc.getDocumentCatalog().getDocumentOutline().children()) {
                // findDestinationPage returns the PDPage itself, and indexOf turns it into a
                // 0-based index.
                outline.add(item.getTitle() + "→" + doc.getPages().indexOf(item.findDestinationPage(doc)));
            }
            // The expected order lists page 2's entry first, so the items are not re-sorted by
            // page.
            assertEquals(List.of("Page 2→1", "Page 1→0"), outline);
            PDPageDestination open = (PDPageDestination) doc.getDocumentCatalog().getOpenAction();
            // retrievePageNumber is 0-based, so 1 is the second page.
            assertEquals(1, open.retrievePageNumber());

            // Takes the first entry of the embedded-files name tree; the sample has exactly one
            // attachment.
            PDComplexFileSpecification file = doc.getDocumentCatalog().getNames().getEmbeddedFiles()
                    .getNames().values().iterator().next();
            assertEquals("note", file.getFilename());
            // The embedded bytes must match the attachment exactly, including the trailing
            // newline.
            assertEquals("attached note\n", new String(file.getEmbeddedFile().toByteArray()));

            List<String> links = new ArrayList<>();
            for (PDAnnotation annot : p1.getAnnotations()) {
                // Every annotation on page 1 is cast to a link here, so any other kind of
                // annotation on that page would fail this cast.
                Object action = ((PDAnnotationLink) annot).getAction();
                if (action instanceof PDActionURI) {
                    links.add(((PDActionURI) action).getURI());
                } else if (action instanceof PDActionGoTo) {
                    PDPageXYZDestination dest = (PDPageXYZDestination) ((PDActionGoTo) action).getDestination();
                    // XYZ 缩放是系数：OFD Zoom="2" → PDF 2.0
                    assertEquals(2.0f, dest.getZoom());
                    links.add("page " + dest.retrievePageNumber());
                } else if (action instanceof PDActionLaunch) {
                    // The launch action's file specification gives the attachment name, which
                    // matches the embedded file's name.
                    links.add(((PDActionLaunch) action).getFile().getFile());
                }
            }
            assertEquals(List.of("https://example.org/", "page 1", "note"), links);

            // 未内嵌的 DejaVu Sans 取系统常规体，而非 DejaVuSansCondensed-Bold
            for (COSName name : p1.getResources().getFontNames()) {
                // Embedded subset fonts carry a tag before +, so only the part after it is
                // compared.
                assertTrue(p1.getResources().getFont(name).getName().endsWith("+DejaVuSans"));
            }
            int images = 0;
            // Counts only image XObjects; form XObjects are ignored.
            for (COSName name : p1.getResources().getXObjectNames()) {
                images += p1.getResources().isImageXObject(name) ? 1 : 0;
            }
            // PNG、JPEG、图片印章、嵌套 OFD 印章
            assertEquals(4, images);
            // 组合对象按 Boundary 左上角 (70,60) + CTM 平移 (10,10) 落在 (80,70) mm
            BufferedImage page = new PDFRenderer(doc).renderImage(0, 2);
            // px(85) = 482 and px(75) = 425, a point inside the group placed at (80,70) mm.
            assertEquals(new Color(0, 160, 0).getRGB(), page.getRGB(px(85), px(75)));
            // 水印注释外观盒左上角 (90,140) mm：底纹单元仍按单元局部坐标绘制
            assertEquals(Color.BLUE.getRGB(), page.getRGB(px(105), px(145)));
        }
    }

    private static int px(double mm) {
        // Millimetres to pixels at render scale 2 (144 dpi), computed as mm / 25.4 × 144 and
        // rounded. For example, 85 mm gives 481.9, which rounds to 482.
        return (int) Math.round(mm / 25.4 * 144);
    }

    /** 页选择：流与阅读器构造、倒序、越界索引丢弃；拒绝：加密、关闭后导出、空阅读器 */
    @Test
    void selectsPagesAndRefuses() throws Exception {
        Path ofd = SampleOfd.create(dir);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream constructor reads the package from in and writes the PDF into the in-memory
        // out.
        try (InputStream in = Files.newInputStream(ofd); PDFExporter exporter = new PDFExporter(in, out)) {
            // Indices 1 then 0 reverse the two pages. Indices 2 and -1 fall outside a two-page
            // document and are dropped.
            exporter.export(1, 0, 2, -1);
        }
        try (PDDocument doc = Loader.loadPDF(out.toByteArray())) {
            assertEquals(2, doc.getNumberOfPages());
            // Page 2, 297 mm high, now comes first; page 1, 210 mm high, comes second.
            assertEquals(297 * 72 / 25.4, doc.getPage(0).getMediaBox().getHeight(), 0.1);
            assertEquals(210 * 72 / 25.4, doc.getPage(1).getMediaBox().getHeight(), 0.1);
            PDOutlineItem first = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
            // After reordering, the first outline item points at output index 0, so destinations
            // follow pages to their new places.
            assertEquals(0, doc.getPages().indexOf(first.findDestinationPage(doc)));
            // 注释按所在页（148×210）换算：Boundary 底边 190 mm → PDF y = 20 mm
            assertEquals(20 * 72 / 25.4, doc.getPage(1).getAnnotations().get(0).getRectangle().getLowerLeftY(), 0.1);
        }

        try (OFDReader reader = new OFDReader(ofd)) {
            Path pdf = dir.resolve("one.pdf");
            // This exporter is built from an open reader and kept out of try-with-resources, so
            // close can be called explicitly before a second export.
            PDFExporter exporter = new PDFExporter(reader, pdf);
            exporter.export(1);
            exporter.close();
            // Calling export after close must throw GeneralConvertException.
            assertThrows(GeneralConvertException.class, exporter::export);
            try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
                assertEquals(1, doc.getNumberOfPages());
            }

            // Writing Encryptions.xml into the reader's unpacked work directory makes the exporter
            // treat the package as encrypted and refuse it.
            Files.writeString(reader.getWorkDir().resolve("Encryptions.xml"), "<Encryptions/>");
            Path refused = dir.resolve("refused.pdf");
            try (PDFExporter locked = new PDFExporter(reader, refused)) {
                assertThrows(GeneralConvertException.class, locked::export);
            }
            // Files.size throws if the file is missing, so this checks both that the output file
            // exists and that it stayed empty.
            assertEquals(0, Files.size(refused));
        }
        // The cast selects the OFDReader constructor among the overloads.
        assertThrows(IllegalArgumentException.class, () -> new PDFExporter((OFDReader) null, dir.resolve("x.pdf")));
    }

    /** 第 2 页换为 ofd/render/Content.xml：路径、裁剪、颜色、旋转图像、渐变、组合对象与文字落在原位 */
    @Test
    void drawsPageObjectsInPlace() throws Exception {
        // The function ignores the original content and returns the resource text in its place.
        Path ofd = SampleOfd.create(dir, "Doc_0/Pages/Page_1/Content.xml", s -> resource("/ofd/render/Content.xml"));
        // FileSystems.newFileSystem(Path) opens the .ofd as a zip archive. Edits are written back
        // when it closes, which happens before the export reads the package.
        try (FileSystem zip = FileSystems.newFileSystem(ofd)) {
            Path res = zip.getPath("Doc_0/DocumentRes.xml");
            // Inserts the extra composite unit just before the closing CompositeGraphicUnits tag,
            // so the sample's DocumentRes.xml must contain that element.
            Files.writeString(res, Files.readString(res).replace("</ofd:CompositeGraphicUnits>",
                    resource("/ofd/render/Unit.xml") + "</ofd:CompositeGraphicUnits>"));
        }
        Path pdf = dir.resolve("render.pdf");
        try (PDFExporter exporter = new PDFExporter(ofd, pdf)) {
            exporter.export();
        }
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            // Page index 1 rendered at scale 2, which matches px.
            BufferedImage page = new PDFRenderer(doc).renderImage(1, 2);
            int green = new Color(0, 160, 0).getRGB();
            // Q 无当前点：以其终点为起点，其后的直线仍围成三角形
            assertEquals(green, page.getRGB(px(13), px(55)));
            // 半径 10 mm 的半圆弧：半径不再乘页面缩放，弧顶高出弦 10 mm
            assertEquals(green, page.getRGB(px(50), px(43)));
            // 同一 Clip 的两个 Area 取并集，重叠处也显示
            assertEquals(green, page.getRGB(px(85), px(55)));
            // 整数通道值 1 按 1/255 计，近于黑色
            assertTrue(red(page, 120, 50) < 10);
            // 旋转的蓝色图像保留 CTM 平移，并按四角落在 Boundary 内
            assertTrue(red(page, 35, 90) < 100 && red(page, 74, 97) < 100);
            // 渐变随路径 CTM 横向放大 2 倍：x = 120 mm 处约在 1/4，偏红
            assertTrue(red(page, 120, 90) > 170);
            // 组合对象 CTM 放大 2 倍：其中路径的 Boundary (10,5) 也放大，落在 (130,140) mm
            assertEquals(green, page.getRGB(px(145), px(157)));

            List<TextPosition> glyphs = new ArrayList<>();
            // An anonymous subclass records every TextPosition and still lets the stripper build
            // its text through super.
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void processTextPosition(TextPosition text) {
                    glyphs.add(text);
                    super.processTextPosition(text);
                }
            };
            // Start page is 1-based, so only the second page contributes glyphs and text.
            stripper.setStartPage(2);
            // advance(glyphs, 140) and advance(glyphs, 170) below measure the a-to-c distance on
            // the two text lines and must agree within 0.1 pt.
            String text = stripper.getText(doc).replaceAll("\\s+", "");
            // 反斜杠四位十六进制转义还原为一个字符
            assertTrue(text.contains("XY") && !text.contains("\\"), text);
            // 字号 5 加 CTM 放大 2 倍与字号 10 的字距相同
            assertEquals(advance(glyphs, 140), advance(glyphs, 170), 0.1);
        }
    }

    private static int red(BufferedImage page, double xMm, double yMm) {
        // Color(int) ignores the alpha byte, so only the red channel of the rendered pixel is
        // returned.
        return new Color(page.getRGB(px(xMm), px(yMm))).getRed();
    }

    /** 基线在 yMm 的一行中首个 a 到 c 的距离（pt） */
    private static double advance(List<TextPosition> glyphs, double yMm) {
        // a stays NaN until the first a on the matching line; the first later c returns the
        // distance in points. A glyph belongs to the line when its top-down y is within 1 pt of
        // yMm converted to points.
        double a = Double.NaN;
        for (TextPosition glyph : glyphs) {
            if (Math.abs(glyph.getYDirAdj() - yMm * 72 / 25.4) > 1) {
                continue;
            }
            if (glyph.getUnicode().equals("a") && Double.isNaN(a)) {
                a = glyph.getXDirAdj();
            } else if (glyph.getUnicode().equals("c")) {
                return glyph.getXDirAdj() - a;
            }
        }
        return Double.NaN;
    }

    /** JP2 的 ihdr 与无文件头 JBIG2 的页面信息段给出图像像素尺寸 */
    @Test
    void readsJp2AndJbig2Sizes() throws Exception {
        // Two images are added on page 2: a 40×30 mm box showing resource 62 and a 48×24 mm box
        // showing resource 64. Each CTM scales the unit image square up to its box size.
        Path ofd = SampleOfd.create(dir, "Doc_0/Pages/Page_1/Content.xml", s -> s.replace("</ofd:Layer>",
                "<ofd:ImageObject ID=\"61\" Boundary=\"10 40 40 30\" CTM=\"40 0 0 30 0 0\" ResourceID=\"62\"/>"
                        + "<ofd:ImageObject ID=\"63\" Boundary=\"60 40 48 24\" CTM=\"48 0 0 24 0 0\" ResourceID=\"64\"/>"
                        + "</ofd:Layer>"));
        try (FileSystem zip = FileSystems.newFileSystem(ofd)) {
            Path res = zip.getPath("Doc_0/DocumentRes.xml");
            // The MediaFile names are relative. The files are written under Doc_0/Res below, where
            // these names are expected to resolve.
            Files.writeString(res, Files.readString(res).replace("</ofd:MultiMedias>",
                    "<ofd:MultiMedia ID=\"62\" Type=\"Image\" Format=\"JP2\"><ofd:MediaFile>image_2.jp2</ofd:MediaFile></ofd:MultiMedia>"
                            + "<ofd:MultiMedia ID=\"64\" Type=\"Image\" Format=\"JBIG2\"><ofd:MediaFile>image_3.jb2</ofd:MediaFile></ofd:MultiMedia>"
                            + "</ofd:MultiMedias>"));
            // JP2：签名盒、ftyp、jp2h（ihdr：高 30、宽 40、3 通道 8 位；colr：sRGB）、只有 SOC/EOC 的码流
            ByteBuffer jp2 = ByteBuffer.allocate(89).putInt(12).put(latin("jP  \r\n\u0087\n"))
                    .putInt(20).put(latin("ftypjp2 ")).putInt(0).put(latin("jp2 "))
                    .putInt(45).put(latin("jp2h")).putInt(22).put(latin("ihdr")).putInt(30).putInt(40)
                    .putShort((short) 3).put(new byte[]{7, 7, 0, 0})
                    .putInt(15).put(latin("colr")).put(new byte[]{1, 0, 0, 0, 0, 0, 16})
                    .putInt(12).put(latin("jp2c")).put(new byte[]{(byte) 0xFF, 0x4F, (byte) 0xFF, (byte) 0xD9});
            // The box lengths 12 + 20 + 45 + 12 add up to 89, which fills the buffer exactly. The
            // jp2h length of 45 is its own 8-byte header plus the 22-byte ihdr and the 15-byte
            // colr. array() returns the whole backing array, so writing it is only right because
            // the buffer is full.
            Files.write(zip.getPath("Doc_0/Res/image_2.jp2"), jp2.array());
            // JBIG2 嵌入流：段号 0、类型 48 的页面信息段（宽 48、高 24），再接段号 1 的页结束段
            ByteBuffer jb2 = ByteBuffer.allocate(41).putInt(0).put(new byte[]{48, 0, 1}).putInt(19)
                    .putInt(48).putInt(24).putInt(0).putInt(0).put(new byte[3])
                    .putInt(1).put(new byte[]{49, 0, 1}).putInt(0);
            // The byte count is an 11-byte segment header (a 4-byte number, 3 bytes, and a 4-byte
            // length of 19), plus 19 data bytes, plus an 11-byte end segment, which makes 41.
            Files.write(zip.getPath("Doc_0/Res/image_3.jb2"), jb2.array());
        }
        Path pdf = dir.resolve("sizes.pdf");
        try (PDFExporter exporter = new PDFExporter(ofd, pdf)) {
            exporter.export();
        }
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            Set<String> sizes = new HashSet<>();
            PDPage p2 = doc.getPage(1);
            for (COSName name : p2.getResources().getXObjectNames()) {
                PDImageXObject image = (PDImageXObject) p2.getResources().getXObject(name);
                sizes.add(image.getWidth() + "x" + image.getHeight());
            }
            // A set is used, so the order of XObject names does not matter, while any extra or
            // different size still fails.
            assertEquals(Set.of("40x30", "48x24"), sizes);
        }
    }

    private static byte[] latin(String text) {
        // ISO-8859-1 maps each char below 256 to exactly one byte, so each four-letter box type
        // becomes exactly four bytes.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String resource(String name) {
        // Reads a classpath resource as UTF-8. The checked IOException is wrapped so that the
        // method can be called inside the lambdas passed to SampleOfd.create.
        try (InputStream in = PDFExporterTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** 大纲嵌套远超 MAX_DEPTH：书签目标的首遍收集同样截断，不致栈溢出 */
    @Test
    void mapsDeeplyNestedOutline() {
        // The chain is built in a loop: 100,000 levels below root, with one child each.
        CT_OutlineElem root = new CT_OutlineElem();
        CT_OutlineElem parent = root;
        for (int i = 0; i < 100_000; i++) {
            CT_OutlineElem child = new CT_OutlineElem();
            parent.add(child);
            parent = child;
        }
        // Only root is top-level, so exactly one item comes back. Reaching the assertion at all
        // shows that mapping finished without a StackOverflowError.
        assertEquals(1, new OutlineMapper(Map.of()).map(List.of(root)).getItems().size());
    }

    /** 图像蒙版为 RGB PNG：SMask 逐像素取自蒙版，左半黑色透明、右半白色不透明 */
    @Test
    void masksImageWithRgbMask() throws Exception {
        // TYPE_INT_RGB starts black, so only the right half, x 32–63, is white.
        BufferedImage mask = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = mask.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(32, 0, 32, 64);
        g.dispose();
        // Adds ImageMask 41 to the image object that uses resource 4.
        Path ofd = SampleOfd.create(dir, "Doc_0/Pages/Page_0/Content.xml",
                s -> s.replace("ResourceID=\"4\"", "ResourceID=\"4\" ImageMask=\"41\""));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", png);
        try (FileSystem zip = FileSystems.newFileSystem(ofd)) {
            // The mask is written to Doc_0/Res, so the name mask.png resolves like the other media
            // files.
            Files.write(zip.getPath("Doc_0/Res/mask.png"), png.toByteArray());
            Path res = zip.getPath("Doc_0/DocumentRes.xml");
            Files.writeString(res, Files.readString(res).replace("</ofd:MultiMedias>", "<ofd:MultiMedia ID=\"41\" "
                    + "Type=\"Image\" Format=\"PNG\"><ofd:MediaFile>mask.png</ofd:MediaFile></ofd:MultiMedia></ofd:MultiMedias>"));
        }
        Path pdf = dir.resolve("masked.pdf");
        try (PDFExporter exporter = new PDFExporter(ofd, pdf)) {
            // Only page 0 is exported, since the masked image is on that page.
            exporter.export(0);
        }
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            // 图片位于 (10,70) 起 40×40 mm
            BufferedImage page = new PDFRenderer(doc).renderImage(0, 2);
            // (20,90) mm lies in the image's left half, where the black mask hides the image and
            // the white page shows. (40,90) mm lies in the right half, where the image is drawn.
            assertEquals(Color.WHITE.getRGB(), page.getRGB(px(20), px(90)));
            assertTrue(page.getRGB(px(40), px(90)) != Color.WHITE.getRGB());
        }
    }

    /** 原编码直通：CCITT 按 1bpc Group 4 声明，可解码；JBIG2 文件头页数未知（无页数字段）时只剥 9 字节 */
    @Test
    void replaysFaxAndJbig2Images() throws Exception {
        // TYPE_BYTE_BINARY starts black, and the fill makes x 8–15 white.
        BufferedImage bits = new BufferedImage(16, 8, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = bits.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(8, 0, 8, 8);
        g.dispose();
        // The assertion below expects the replayed stream to equal this array without its first 9
        // bytes, which leaves the last 5.
        byte[] jbig2 = {(byte) 0x97, 'J', 'B', '2', '\r', '\n', 0x1A, '\n', 0x03, 0, 0, 0, 1, 48};
        try (PDDocument doc = new PDDocument()) {
            byte[] fax;
            // createRawInputStream returns the stream bytes still CCITT-encoded, which is the form
            // ImageCommand takes for pass-through.
            try (InputStream in = CCITTFactory.createFromImage(doc, bits).getCOSObject().createRawInputStream()) {
                fax = in.readAllBytes();
            }
            PDPage page = new PDPage();
            doc.addPage(page);
            // A separate PDResources collects the XObjects the replayer creates, so the test can
            // inspect them without going through the page.
            PDResources res = new PDResources();
            try (PDPageContentStream stream = new PDPageContentStream(doc, page)) {
                Box box = new Box(0, 0, 16, 8);
                // Both commands use the same 16×8 box at the page origin.
                new PdfCommandReplayer(new PdfPathFactory()).replay(doc, stream, res, List.of(
                        new ImageCommand("fax", ImageEncoding.CCITT, 16, 8, fax, box, false),
                        new ImageCommand("jbig2", ImageEncoding.JBIG2, 16, 8, jbig2, box, false)));
            }
            int images = 0;
            for (COSName name : res.getXObjectNames()) {
                PDImageXObject image = (PDImageXObject) res.getXObject(name);
                images++;
                // The CCITT image must decode correctly: pixel (2,2) lies in the black half and
                // (12,2) in the white half.
                if (image.getCOSObject().getCOSName(COSName.FILTER).equals(COSName.CCITTFAX_DECODE)) {
                    assertEquals(Color.BLACK.getRGB(), image.getImage().getRGB(2, 2));
                    assertEquals(Color.WHITE.getRGB(), image.getImage().getRGB(12, 2));
                } else {
                    try (InputStream in = image.getCOSObject().createRawInputStream()) {
                        // The other image must carry the JBIG2 bytes unchanged apart from the
                        // stripped header.
                        assertTrue(Arrays.equals(Arrays.copyOfRange(jbig2, 9, jbig2.length), in.readAllBytes()));
                    }
                }
            }
            // Exactly two XObjects are expected, so the replayer added no extra image.
            assertEquals(2, images);
        }
    }

    /** FitR 书签：第 1 页（高 210 mm）上边 20 mm、下边 120 mm → PDF 上边 y 190 mm，下边 y 90 mm */
    @Test
    void writesFitRectangleDestination() throws Exception {
        // The new element is inserted at the start of Outlines, so it becomes the first child
        // checked below.
        Path ofd = SampleOfd.create(dir, "Doc_0/Document.xml", s -> s.replace("<ofd:Outlines>", "<ofd:Outlines>"
                + "<ofd:OutlineElem Title=\"R\"><ofd:Actions><ofd:Action Event=\"CLICK\"><ofd:Goto><ofd:Dest Type=\"FitR\" "
                + "PageID=\"7\" Left=\"10\" Top=\"20\" Right=\"110\" Bottom=\"120\"/></ofd:Goto></ofd:Action></ofd:Actions>"
                + "</ofd:OutlineElem>"));
        Path pdf = dir.resolve("fitr.pdf");
        try (PDFExporter exporter = new PDFExporter(ofd, pdf)) {
            exporter.export();
        }
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            PDPageFitRectangleDestination dest = (PDPageFitRectangleDestination)
                    doc.getDocumentCatalog().getDocumentOutline().getFirstChild().getDestination();
            // Top: 210 − 20 = 190 mm, which is 538.6 pt and rounds to 539. Bottom: 210 − 120 = 90
            // mm, which is 255.1 pt and rounds to 255.
            assertEquals(Math.round(190 * 72 / 25.4), dest.getTop());
            assertEquals(Math.round(90 * 72 / 25.4), dest.getBottom());
        }
    }

    /** 零宽字形（组合符号 U+0301）：W 记 0，其后的 x 落在 DeltaX 给出的 10 + 5 + 0 = 15 mm */
    @Test
    void placesTextAfterZeroWidthGlyph() throws Exception {
        // Replaces "Hello" and its DeltaX with e, a combining acute accent, then x, using steps of
        // 5 and 0 mm.
        Path ofd = SampleOfd.create(dir, "Doc_0/Pages/Page_0/Content.xml",
                s -> s.replace("DeltaX=\"g 4 5\">Hello", "DeltaX=\"5 0\">e\u0301x"));
        Path pdf = dir.resolve("mark.pdf");
        try (PDFExporter exporter = new PDFExporter(ofd, pdf)) {
            exporter.export(0);
        }
        List<Float> xs = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    // Collects the x position of each glyph whose text starts with x. writeString
                    // is overridden without calling super, so only these positions are kept.
                    positions.stream().filter(p -> p.getUnicode().startsWith("x")).forEach(p -> xs.add(p.getXDirAdj()));
                }
            }.getText(doc);
        }
        // 15 mm × 72 / 25.4 ≈ 42.5 pt, and the first x found must sit there.
        assertEquals(15 * 72 / 25.4, xs.get(0), 0.1);
    }
}
