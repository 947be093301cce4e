/*
 * Builds small PDFs in memory with PDFBox, converts them to OFD packages and inspects the
 * resulting zip entries. The convert helper connects OfdTextObjectConverter to a PdfFontRegistry
 * through method references: registerFont, subsetGid and addUsedGlyph, plus flush as a
 * two-argument callback. It renders each page onto a page from OFDGraphicsDocument.newPage sized
 * in millimetres, then calls finish. read parses one zip entry into its root element. The tests
 * follow DocRoot, BaseLoc and resource IDs from OFD.xml down to page content, and some drive the
 * font registry or OFDPageGraphics2D directly.
 */
package org.zallero.graphics2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPatternContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zallero.converter.pdf.textobj.OfdTextObjectConverter;
import org.zallero.converter.pdf.textobj.PdfFontHelper;
import org.zallero.converter.pdf.textobj.PdfFontRegistry;
import org.zallero.core.annotation.pageannot.AnnotType;
import org.zallero.reader.OFDReader;
import org.zallero.reader.model.AnnotionEntity;

class OFDGraphicsDocumentTest {

    /**
     * Converts points to millimetres: a point is 1/72 inch and an inch is 25.4 mm, so the 400 pt
     * page width becomes about 141.1 mm.
     */
    private static final float PT_TO_MM = 25.4f / 72;
    /**
     * The fonts are read from fixed system paths with FileInputStream, so the tests that use them
     * need these files to exist.
     */
    private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    private static final String SERIF = "/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf";

    /**
     * JUnit supplies a fresh directory for each test, and every PDF and OFD is written under it.
     */
    @TempDir
    Path tmp;

    @Test
    void pdfToOfdKeepsTextFontPathsAndImages() throws Exception {
        Path out = tmp.resolve("out.ofd");
        Path saved = tmp.resolve("in.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(400, 300));
            pdf.addPage(page);
            BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            img.setRGB(1, 1, 0x00FF00);
            try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                cs.setNonStrokingColor(1f, 0f, 0f);
                cs.addRect(50, 50, 100, 50);
                cs.fill();
                cs.setLineWidth(2);
                cs.moveTo(10, 280);
                cs.lineTo(390, 280);
                cs.stroke();
                cs.drawImage(LosslessFactory.createFromImage(pdf, img), 200, 100, 80, 80);
                cs.beginText();
                // 整字体嵌入：子集字体缺少 cmap，按字体不可用处理
                cs.setFont(PDType0Font.load(pdf, new FileInputStream(DEJAVU), false), 12);
                cs.newLineAtOffset(50, 200);
                cs.showText("Hello OFD");
                cs.endText();
            }
            pdf.save(saved.toFile());
        }
        // The first conversion runs without subsetting; the registry is returned so its lookup by
        // font name can be checked afterwards.
        PdfFontRegistry registry = convert(saved, out, false);
        try (ZipFile zip = new ZipFile(out.toFile())) {
            Element docBody = read(zip, "OFD.xml").element("DocBody");
            assertEquals("Doc_0/Document.xml", docBody.elementText("DocRoot"));
            Element page = read(zip, "Doc_0/Document.xml").element("Pages").element("Page");
            // BaseLoc is relative to the document directory, so Doc_0/ is prefixed before reading
            // the page content.
            Element layer = read(zip, "Doc_0/" + page.attributeValue("BaseLoc")).element("Content").element("Layer");
            // The text may be split across several TextObjects, so all TextCode contents are
            // joined before comparing.
            String text = layer.elements("TextObject").stream()
                    .flatMap(t -> t.elements("TextCode").stream()).map(Element::getText).collect(Collectors.joining());
            assertEquals("Hello OFD", text);
            // Boundary 贴合字形：左边在起点（17.6 mm）附近，高度约一个字号（12 pt ≈ 4.2 mm）加下伸
            String[] box = layer.element("TextObject").attributeValue("Boundary").split(" ");
            // box[0] is the left x and box[3] the height. The text starts at 50 pt, and 50 × 25.4
            // / 72 ≈ 17.64 mm, hence the bound above 17.
            assertTrue(Double.parseDouble(box[0]) > 17 && Double.parseDouble(box[3]) < 6, "Boundary " + String.join(" ", box));
            Element res = read(zip, "Doc_0/DocumentRes.xml");
            Element font = res.element("Fonts").element("Font");
            assertEquals(font.attributeValue("ID"), layer.element("TextObject").attributeValue("Font"));
            // 按 PDF 字体名（可带子集前缀）找到已登记的字体
            assertEquals(font.attributeValue("ID"), String.valueOf(registry.findRegisteredByName("ABCDEF+DejaVuSans")));
            // Dropping the first character of FontFile gives the zip entry name, and that entry
            // must exist in the package.
            assertNotNull(zip.getEntry(font.elementText("FontFile").substring(1)));
            List<Element> paths = layer.elements("PathObject");
            // The red rectangle is painted first and so becomes the first PathObject; the PDF
            // colour 1,0,0 appears as 0–255 components.
            assertEquals("255 0 0", paths.get(0).element("FillColor").attributeValue("Value"));
            // The stroked horizontal line is the second PathObject.
            assertEquals("true", paths.get(1).attributeValue("Stroke"));
            Element image = layer.element("ImageObject");
            Element media = res.element("MultiMedias").element("MultiMedia");
            // The ImageObject refers to the MultiMedia resource by ID, and MediaFile is resolved
            // under Doc_0/Res/.
            assertEquals(media.attributeValue("ID"), image.attributeValue("ResourceID"));
            assertNotNull(zip.getEntry("Doc_0/Res/" + media.elementText("MediaFile")));
        }

        // 子集化：字体文件只含用到的字形，CGTransform 的 GID 改写为子集中的编号
        Path subset = tmp.resolve("subset.ofd");
        convert(saved, subset, true);
        try (ZipFile zip = new ZipFile(subset.toFile())) {
            Element font = read(zip, "Doc_0/DocumentRes.xml").element("Fonts").element("Font");
            long size = zip.getEntry(font.elementText("FontFile").substring(1)).getSize();
            // The subset file must be under a tenth of the full DejaVuSans file.
            assertTrue(size < new File(DEJAVU).length() / 10, "子集字体大小 " + size);
            // 表目录头：searchRange = 不超过表数的最大 2 的幂 × 16，rangeShift = 表数 × 16 − searchRange
            ByteBuffer sfnt = ByteBuffer.wrap(zip.getInputStream(zip.getEntry(font.elementText("FontFile").substring(1))).readAllBytes());
            int numTables = sfnt.getShort(4);
            // For example, with 10 tables highestOneBit gives 8, so searchRange is 128 and
            // rangeShift is 160 − 128 = 32.
            assertEquals(Integer.highestOneBit(numTables) * 16, sfnt.getShort(6));
            assertEquals(numTables * 16 - Integer.highestOneBit(numTables) * 16, sfnt.getShort(10));
            Element page = read(zip, "Doc_0/Document.xml").element("Pages").element("Page");
            Element text = read(zip, "Doc_0/" + page.attributeValue("BaseLoc")).element("Content").element("Layer")
                    .element("TextObject");
            for (String gid : text.element("CGTransform").elementText("Glyphs").split(" ")) {
                // "Hello OFD" uses eight distinct characters (H, e, l, o, space, O, F, D), so
                // every rewritten GID must fall below 10.
                assertTrue(Integer.parseInt(gid) < 10, "子集 GID " + gid);
            }
        }
    }

    /** 子集化：字节相同的两个 PDF 字体共用一份子集与 GID 映射；指向字体之外的 GID 不妨碍子集化 */
    @Test
    void fontsWithTheSameBytesShareOneSubset() throws Exception {
        Path saved = tmp.resolve("shared.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(400, 300));
            pdf.addPage(page);
            // Two separate loads of the same file give two PDF font objects with identical bytes,
            // which the registry must merge into one subset.
            PDType0Font first = PDType0Font.load(pdf, new FileInputStream(DEJAVU), false);
            PDType0Font second = PDType0Font.load(pdf, new FileInputStream(DEJAVU), false);
            try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                cs.beginText();
                cs.setFont(first, 12);
                cs.newLineAtOffset(50, 200);
                cs.showText("AB");
                cs.setFont(second, 12);
                cs.newLineAtOffset(0, -20);
                cs.showText("CDE");
                cs.setFont(first, 12);
                cs.newLineAtOffset(0, -20);
                cs.showText("E");
                cs.endText();
            }
            // 第一个字体的 CIDToGIDMap 把 E（CID 40）指向字体之外的 GID 65535，其余 CID 不变
            byte[] map = new byte[128];
            for (int cid = 0; cid < 64; cid++) {
                // Each CID takes two big-endian bytes, so CID n has its low byte at 2n+1; this
                // builds an identity map for CIDs 0–63.
                map[2 * cid + 1] = (byte) cid;
            }
            // CID 40 occupies bytes 80 and 81, and setting both to 0xFF yields GID 65535.
            map[80] = map[81] = (byte) 0xFF;
            first.getDescendantFont().getCOSObject().setItem(COSName.CID_TO_GID_MAP, new PDStream(pdf, new ByteArrayInputStream(map)));
            pdf.save(saved.toFile());
        }
        Path out = tmp.resolve("shared.ofd");
        convert(saved, out, true);
        try (ZipFile zip = new ZipFile(out.toFile())) {
            Element font = read(zip, "Doc_0/DocumentRes.xml").element("Fonts").element("Font");
            byte[] data = zip.getInputStream(zip.getEntry(font.elementText("FontFile").substring(1))).readAllBytes();
            assertTrue(data.length < new File(DEJAVU).length() / 10, "子集字体大小 " + data.length);
            Element page = read(zip, "Doc_0/Document.xml").element("Pages").element("Page");
            List<Element> texts = read(zip, "Doc_0/" + page.attributeValue("BaseLoc")).element("Content").element("Layer")
                    .elements("TextObject");
            TrueTypeFont subset = new TTFParser().parse(new RandomAccessReadBuffer(data));
            // "AB" 与 "CDE" 的 GID 是子集中这些字符的字形
            for (Element text : texts.subList(0, 2)) {
                String code = text.elementText("TextCode");
                String[] glyphs = text.element("CGTransform").elementText("Glyphs").split(" ");
                for (int i = 0; i < code.length(); i++) {
                    // The subset's own Unicode cmap must return the GID that the TextObject
                    // recorded, showing both fonts were remapped through one shared table.
                    assertEquals(subset.getUnicodeCmapLookup().getGlyphId(code.charAt(i)), Integer.parseInt(glyphs[i]), code);
                }
            }
            subset.close();
        }
    }

    /** 字形名缓存不留住用完的字体，长期运行的转换不因此积累内存 */
    @Test
    void glyphNameCacheLetsFontsGo() throws Exception {
        // The font is created in a separate method, so no local variable in this frame keeps it
        // reachable.
        WeakReference<PDFont> font = fontAfterGlyphName();
        // System.gc is only a request, so it is repeated up to 20 times with short sleeps until
        // the weak reference clears.
        for (int i = 0; i < 20 && font.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(font.get());
    }

    private static WeakReference<PDFont> fontAfterGlyphName() throws Exception {
        try (PDDocument pdf = new PDDocument()) {
            PDFont font = PDType0Font.load(pdf, new FileInputStream(DEJAVU), false);
            // This call stores a cache entry for the font before the document closes; the test
            // then checks that the entry does not pin the font.
            PdfFontHelper.glyphName(font, 36);
            return new WeakReference<>(font);
        }
    }

    /** 正文登记失败的未嵌入字体，注释仍可回退到字体目录中的系统字体，并取文件名 #N 指定的集合字体 */
    @Test
    void annotationFontFallsBackToTheNamedSystemFace() throws Exception {
        Path dir = tmp.resolve("fonts");
        Files.createDirectories(dir);
        // The file name pairs Helvetica with #1, and collection puts DejaVuSans at index 0 and
        // DejaVuSerif at index 1, so the expected DejaVuSerif shows the index counts from zero.
        Files.write(dir.resolve("Helvetica#1.ttc"), collection(DEJAVU, SERIF));
        Path out = tmp.resolve("annot-font.ofd");
        try (OFDGraphicsDocument ofd = new OFDGraphicsDocument(out)) {
            PdfFontRegistry fonts = new PdfFontRegistry(ofd);
            PDFont helvetica = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            // This Helvetica is a standard-14 font built without an embedded program, and
            // body-text registration returns null for it even before a font directory is set.
            assertNull(fonts.registerFont(helvetica), "正文不回退系统字体");
            fonts.setFontDir(dir);
            // Annotation registration takes the set of code points in use, here just 'A', and
            // succeeds once the directory is set.
            assertNotNull(fonts.registerAnnotationFont(helvetica, Set.of((int) 'A')));
            fonts.flush();
        }
        try (ZipFile zip = new ZipFile(out.toFile())) {
            Element font = read(zip, "Doc_0/DocumentRes.xml").element("Fonts").element("Font");
            assertEquals("DejaVuSerif", font.attributeValue("FontName"));
        }
    }

    /** TrueType 集合：各 face 的表偏移加上该 face 在集合中的起点 */
    private static byte[] collection(String... files) throws Exception {
        byte[][] faces = new byte[files.length][];
        // The header is 12 bytes plus one 4-byte offset per face, so with two faces the first face
        // starts at byte 20.
        int size = 12 + 4 * files.length;
        for (int i = 0; i < files.length; i++) {
            faces[i] = Files.readAllBytes(Path.of(files[i]));
            size += faces[i].length;
        }
        // Writes the three header integers, the last being the face count, followed by each face's
        // starting offset.
        ByteBuffer out = ByteBuffer.allocate(size).putInt(0x74746366).putInt(0x00010000).putInt(files.length);
        int start = 12 + 4 * files.length;
        for (byte[] face : faces) {
            out.putInt(start);
            start += face.length;
        }
        for (byte[] face : faces) {
            ByteBuffer sfnt = ByteBuffer.wrap(face);
            // Table records are 16 bytes each and start at byte 12, and their offset field sits 8
            // bytes in, hence 20 + 16i. Adding out.position(), where this face is about to be
            // written, makes each offset count from the start of the collection; a table at 100 in
            // the first face therefore becomes 120.
            for (int i = 0; i < sfnt.getShort(4); i++) {
                sfnt.putInt(20 + 16 * i, sfnt.getInt(20 + 16 * i) + out.position());
            }
            out.put(face);
        }
        return out.array();
    }

    /** 裸 CFF 字体的字形数取自 Top DICT 指向的 CharStrings，不论其前面是否还有 charset */
    @Test
    void bareCffKeepsItsGlyphCount() throws Exception {
        // 头、Name INDEX、Top DICT INDEX（charset 26、CharStrings 31、Private 0 41）、String INDEX、
        // Global Subr INDEX、charset、三个 endchar 字形的 CharStrings INDEX
        byte[] cff = HexFormat.of().parseHex("01000402" + "000101010241" + "0001010108a50faa118bb412"
                + "0000" + "0000" + "0000220023" + "000301010203040e0e0e");
        Path out = tmp.resolve("cff.ofd");
        try (PDDocument pdf = new PDDocument();
             OFDGraphicsDocument ofd = new OFDGraphicsDocument(out)) {
            // The raw bytes become an embedded font stream marked Type1C, attached as FontFile3 of
            // a hand-built Type1 font dictionary.
            PDStream file = new PDStream(pdf, new ByteArrayInputStream(cff));
            file.getCOSObject().setName(COSName.SUBTYPE, "Type1C");
            COSDictionary descriptor = new COSDictionary();
            descriptor.setName(COSName.FONT_NAME, "A");
            descriptor.setItem(COSName.FONT_FILE3, file);
            COSDictionary dict = new COSDictionary();
            dict.setItem(COSName.SUBTYPE, COSName.TYPE1);
            dict.setName(COSName.BASE_FONT, "A");
            dict.setItem(COSName.FONT_DESC, descriptor);
            PdfFontRegistry fonts = new PdfFontRegistry(ofd);
            // Registration must succeed for this bare font, and the written FontFile is then read
            // back as an sfnt table directory.
            assertNotNull(fonts.registerFont(PDFontFactory.createFont(dict)));
            fonts.flush();
        }
        try (ZipFile zip = new ZipFile(out.toFile())) {
            Element font = read(zip, "Doc_0/DocumentRes.xml").element("Fonts").element("Font");
            ByteBuffer sfnt = ByteBuffer.wrap(zip.getInputStream(zip.getEntry(font.elementText("FontFile").substring(1))).readAllBytes());
            // Walks the 16-byte table records from offset 12 until the tag matches. The record's
            // offset field at +8 locates the table, and the glyph count sits 4 bytes into it.
            int maxp = 12;
            while (sfnt.getInt(maxp) != 0x6D617870) {
                maxp += 16;
            }
            assertEquals(3, sfnt.getShort(sfnt.getInt(maxp + 8) + 4), "maxp numGlyphs");
        }
    }

    /** ICC 色彩空间的文字保留近似色；文字升降（Ts）的 DeltaY 与 OFD 的 y 向下一致 */
    @Test
    void textKeepsIccColourAndRise() throws Exception {
        Path saved = tmp.resolve("rise.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(400, 300));
            pdf.addPage(page);
            PDStream profile = new PDStream(pdf, new ByteArrayInputStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
            // The ICC stream declares three components, matching the sRGB profile's data.
            profile.getCOSObject().setInt(COSName.N, 3);
            PDICCBased icc = PDICCBased.create(new COSArray(List.of(COSName.ICCBASED, profile.getCOSObject())), null);
            try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                cs.beginText();
                // The colour 0,0,1 in this sRGB-based space is expected to come out as "0 0 255".
                cs.setNonStrokingColor(new PDColor(new float[] {0, 0, 1}, icc));
                cs.setFont(PDType0Font.load(pdf, new FileInputStream(DEJAVU), false), 12);
                cs.newLineAtOffset(50, 200);
                cs.showText("x");
                // The rise applies only to "y": 3 × 25.4 / 72 ≈ 1.0583 mm, which appears as DeltaY
                // -1.058, negative because y grows downward in OFD.
                cs.setTextRise(3);
                cs.showText("y");
                cs.endText();
            }
            pdf.save(saved.toFile());
        }
        Path out = tmp.resolve("rise.ofd");
        convert(saved, out, false);
        try (ZipFile zip = new ZipFile(out.toFile())) {
            Element page = read(zip, "Doc_0/Document.xml").element("Pages").element("Page");
            Element text = read(zip, "Doc_0/" + page.attributeValue("BaseLoc")).element("Content").element("Layer")
                    .element("TextObject");
            assertEquals("0 0 255", text.element("FillColor").attributeValue("Value"));
            // y 升高 3 pt（约 1.058 mm），在 OFD 中向上即 y 减小
            assertEquals("-1.058", text.element("TextCode").attributeValue("DeltaY"));
        }
    }

    /** 平铺底纹转为整页水印注释：每页各自一个注释文件，索引列出每一页 */
    @Test
    void everyPageKeepsItsTilingWatermark() throws Exception {
        Path saved = tmp.resolve("watermark.pdf");
        try (PDDocument pdf = new PDDocument()) {
            PDType0Font font = PDType0Font.load(pdf, new FileInputStream(DEJAVU), false);
            // Each page gets its own tiling pattern instance, so every page must produce its own
            // watermark annotation.
            for (Color color : new Color[] {Color.RED, Color.BLUE}) {
                PDPage page = new PDPage(PDRectangle.A4);
                pdf.addPage(page);
                PDTilingPattern tiling = new PDTilingPattern();
                // The cell is 200 × 100 pt and the steps equal its size, so the tiles meet without
                // gaps.
                tiling.setBBox(new PDRectangle(200, 100));
                tiling.setXStep(200);
                tiling.setYStep(100);
                tiling.setPaintType(PDTilingPattern.PAINT_COLORED);
                tiling.setTilingType(PDTilingPattern.TILING_CONSTANT_SPACING);
                try (PDPatternContentStream cell = new PDPatternContentStream(tiling)) {
                    cell.setNonStrokingColor(color);
                    cell.addRect(20, 20, 60, 30);
                    cell.fill();
                }
                // 单元文字以十六进制串写出（PDFBox 的 showText 写字面串）
                tiling.setResources(new PDResources());
                // The rectangle fill is read out first and written back before the text, because
                // createOutputStream replaces the existing content.
                byte[] fill = tiling.getContentStream().toByteArray();
                try (OutputStream cell = tiling.getContentStream().createOutputStream()) {
                    cell.write(fill);
                    // font.encode returns the font's byte codes for MARK, and these are written as
                    // a hex string inside a Tj operator.
                    cell.write(("BT /" + tiling.getResources().add(font).getName() + " 24 Tf 20 60 Td <"
                            + HexFormat.of().formatHex(font.encode("MARK")) + "> Tj ET").getBytes(StandardCharsets.US_ASCII));
                }
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    COSName name = page.getResources().add(tiling);
                    cs.setNonStrokingColor(new PDColor(name, new PDPattern(null)));
                    // The whole A4 page is filled with the pattern colour, making the pattern
                    // cover the full page.
                    cs.addRect(0, 0, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());
                    cs.fill();
                }
            }
            pdf.save(saved.toFile());
        }
        Path out = tmp.resolve("watermark.ofd");
        convert(saved, out, false);
        try (OFDReader reader = new OFDReader(out)) {
            List<AnnotionEntity> pages = reader.getAnnotationEntities();
            assertEquals(2, pages.size());
            for (int i = 0; i < 2; i++) {
                // Annotation entries come back in page order, and each one's page ID equals the
                // object ID of page i + 1.
                assertEquals(reader.getPageObjectId(i + 1).toString(), pages.get(i).getPageId());
                assertEquals(1, pages.get(i).getAnnots().size());
                assertEquals(AnnotType.Watermark, pages.get(i).getAnnots().get(0).getType());
                // The cell's text lands inside the annotation appearance, under the path fill's
                // Pattern CellContent.
                Element text = pages.get(i).getAnnots().get(0).element("Appearance").element("PathObject")
                        .element("FillColor").element("Pattern").element("CellContent").element("TextObject");
                assertEquals("MARK", text.elementText("TextCode"));
                assertNotNull(text.attributeValue("Font"), "单元文字的字体");
            }
        }
    }

    /**
     * Both documents are closed by the try block before the registry is returned; the first test
     * uses it only for findRegisteredByName.
     */
    private static PdfFontRegistry convert(Path pdfFile, Path out, boolean subset) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(pdfFile.toFile());
             OFDGraphicsDocument ofd = new OFDGraphicsDocument(out)) {
            PdfFontRegistry fonts = new PdfFontRegistry(ofd);
            // Subsetting is switched on or off before any font is registered.
            fonts.setSubsetFont(subset);
            OfdTextObjectConverter converter = new OfdTextObjectConverter(pdf, ofd,
                    fonts::registerFont, (doc, registered) -> fonts.flush(),
                    fonts::subsetGid, fonts::addUsedGlyph, true);
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                PDRectangle box = pdf.getPage(i).getMediaBox();
                // Each PDF media box is converted to millimetres for the OFD page, and the same
                // factor is passed for content coordinates.
                converter.renderPage(i, ofd.newPage(box.getWidth() * PT_TO_MM, box.getHeight() * PT_TO_MM), PT_TO_MM);
            }
            // finish runs once after the last page is rendered.
            converter.finish();
            return fonts;
        }
    }

    @Test
    void objectsUseMillimetresClipsAndIncreasingIds() throws Exception {
        Path out = tmp.resolve("rules.ofd");
        try (OFDGraphicsDocument ofd = new OFDGraphicsDocument(out)) {
            // The page is 100 × 50 mm and graphics units map directly to millimetres, as the
            // PhysicalBox check at the end confirms.
            OFDPageGraphics2D g = ofd.newPage(100, 50);
            // A scale of 2 turns the 10 × 10 rectangle at 5,5 into Boundary 10 10 20 20.
            g.scale(2, 2);
            g.setColor(Color.BLUE);
            g.fill(new Rectangle2D.Double(5, 5, 10, 10));
            // The clip 1..10 scales to 2..20 on the page, which gives the Boundary 2 2 18 18
            // checked below.
            g.clip(new Rectangle2D.Double(1, 1, 9, 9));
            // This rectangle spans 40..50 after scaling and lies wholly outside the clip, so no
            // object is written for it.
            g.fill(new Rectangle2D.Double(20, 20, 5, 5));
            // This rectangle spans 10..30 and only partly overlaps the clip, so it is written with
            // a Clips child.
            g.fill(new Rectangle2D.Double(5, 5, 10, 10));
            g.drawImage(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), AffineTransform.getTranslateInstance(1, 2), null);
        }
        try (ZipFile zip = new ZipFile(out.toFile())) {
            Element layer = read(zip, "Doc_0/Pages/Page_0/Content.xml").element("Content").element("Layer");
            List<Element> objects = layer.elements();
            assertEquals(3, objects.size(), "完全在裁剪区外的对象不写出");
            assertEquals("10 10 20 20", objects.get(0).attributeValue("Boundary"));
            // Path coordinates are relative to the Boundary origin, so the rectangle at 10,10 is
            // drawn from 0 0 to 20 20.
            assertEquals("M 0 0 L 20 0 L 20 20 L 0 20 L 0 0 C", objects.get(0).elementText("AbbreviatedData"));
            assertEquals("false", objects.get(0).attributeValue("Stroke"));
            // The first object was drawn before clip was called, so it carries no Clips.
            assertFalse(objects.get(0).elements().stream().anyMatch(e -> e.getName().equals("Clips")));
            Element clip = objects.get(1).element("Clips").element("Clip").element("Area").element("Path");
            assertEquals("2 2 18 18", clip.attributeValue("Boundary"));
            // The 3 × 2 pixel image, translated by 1,2 and scaled by 2, lands at 2,4 with size 6 ×
            // 4. The CTM scales the unit square to 6 × 4, while the position comes from the
            // Boundary.
            assertEquals("2 4 6 4", objects.get(2).attributeValue("Boundary"));
            assertEquals("6 0 0 4 0 0", objects.get(2).attributeValue("CTM"));

            // Object IDs must strictly increase in drawing order.
            long last = 0;
            for (Element e : objects) {
                long id = Long.parseLong(e.attributeValue("ID"));
                assertTrue(id > last, "对象 ID 按绘制顺序递增");
                last = id;
            }
            // MaxUnitID must be at least as large as every object ID and the image resource ID.
            long maxUnitId = Long.parseLong(read(zip, "Doc_0/Document.xml").element("CommonData").elementText("MaxUnitID"));
            long resId = Long.parseLong(read(zip, "Doc_0/DocumentRes.xml").element("MultiMedias").element("MultiMedia").attributeValue("ID"));
            assertTrue(maxUnitId >= Math.max(last, resId));
            assertEquals("0 0 100 50", read(zip, "Doc_0/Document.xml").element("CommonData").element("PageArea").elementText("PhysicalBox"));
        }
    }

    /**
     * Parses one entry and returns its root element; the stream is closed, but the dom4j tree
     * stays in memory and remains usable.
     */
    private static Element read(ZipFile zip, String name) throws Exception {
        try (var in = zip.getInputStream(zip.getEntry(name))) {
            Document doc = SAXReader.createDefault().read(in);
            return doc.getRootElement();
        }
    }
}
