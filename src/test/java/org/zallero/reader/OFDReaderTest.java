/*
 * Exercises OFDReader against packages that SampleOfd builds in a JUnit temp directory. Each test
 * opens a fresh package, from a path or from an input stream. Together they check page order and
 * page sizes, resource lookup through ResourceManage and ResourceLocator, annotations, seals and
 * attachments. One test calls the static findPicture helper directly on hand-built ASN.1. Readers
 * are closed by try-with-resources or in finally, and the stream test checks that closing removes
 * the reader's work directory.
 */
package org.zallero.reader;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zallero.core.attachment.CT_Attachment;
import org.zallero.reader.model.AnnotionEntity;
import org.zallero.reader.model.StampAnnotEntity;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.zallero.reader.SampleOfd.seq;

class OFDReaderTest {

    /**
     * Each test gets its own directory, so the several .ofd files one test creates sit side by
     * side and JUnit deletes them afterwards.
     */
    @TempDir
    Path tmp;

    @Test
    void pagesInOrderWithPageBoxFallbacks() throws Exception {
        try (OFDReader reader = new OFDReader(SampleOfd.create(tmp))) {
            assertEquals(2, reader.getNumberOfPages());
            // Page object IDs come back in document order, so page 1 is ID 7 and page 2 is ID 8.
            assertEquals("7", reader.getPageObjectId(1).toString());
            assertEquals("8", reader.getPageObjectId(2).toString());
            assertTrue(reader.getPage(2).asXML().contains("Page two"));
            // Page numbers are 1-based, and both 0 and one past the count must throw rather than
            // return null.
            assertThrows(RuntimeException.class, () -> reader.getPage(0));
            assertThrows(RuntimeException.class, () -> reader.getPage(3));
            List<PageInfo> pages = reader.getPageList();
            assertEquals("8", pages.get(1).getId().toString());
            // Page 1 has its own 148×210 box, while page 2 has none and takes the document
            // PageArea of 210×297.
            assertBox(pages.get(0), 148, 210);
            assertBox(pages.get(1), 210, 297);
        }
        String doc = "Doc_0/Document.xml";
        // This must match the PageArea markup in Document.xml exactly, or the replace below
        // changes nothing.
        String area = "<ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea>";
        // Changing only the document PhysicalBox shows that page 2 really reads the document value
        // and not a fixed size.
        try (OFDReader reader = new OFDReader(SampleOfd.create(tmp, doc, s -> s.replace("0 0 210 297", "0 0 100 150")))) {
            assertBox(reader.getPageList().get(1), 100, 150);
        }
        // With PageArea deleted, page 1 keeps its own box and page 2 still reports 210×297, so the
        // reader has a further default when the document defines no area.
        try (OFDReader reader = new OFDReader(SampleOfd.create(tmp, doc, s -> s.replace(area, "")))) {
            assertBox(reader.getPageList().get(0), 148, 210);
            assertBox(reader.getPageList().get(1), 210, 297);
        }
    }

    /**
     * The sizes are doubles, so they are compared with a 1e-9 tolerance.
     */
    private static void assertBox(PageInfo page, double width, double height) {
        assertEquals(width, page.getSize().getWidth(), 1e-9);
        assertEquals(height, page.getSize().getHeight(), 1e-9);
    }

    @Test
    void resourcesAndLocations() throws Exception {
        try (OFDReader reader = new OFDReader(SampleOfd.create(tmp))) {
            ResourceManage res = reader.getResMgt();
            ResourceLocator locator = reader.getResourceLocator();
            // 相对 BaseLoc 的字体与绝对路径的图片都可由定位器找到
            assertEquals("/Doc_0/Res/font_0.ttf", res.getFont("1").getFontFile().getLoc());
            assertTrue(Files.isReadable(locator.getFile(res.getFont("1").getFontFile())));
            assertTrue(Files.isReadable(locator.getFile(res.getMultiMedia("4").getMediaFile())));
            assertEquals(2, res.getMultiMedias().size());
            assertNotNull(res.getDrawParam("3"));
            assertNotNull(res.getColorSpace("2"));
            assertNotNull(res.getCompositeGraphicUnit("5"));
            // ID 3 is a DrawParam, so a font lookup with that ID must give null and not a resource
            // of another kind.
            assertNull(res.getFont("3"));
            // 相对路径按当前目录解析，不存在时按包根解析
            assertFalse(Files.exists(locator.getFile("PublicRes.xml")));
            // save records the locator's current directory so that cdDefaultDoc can move it into
            // Doc_0 and restore can move it back; the checks in between depend on that pairing.
            locator.save();
            assertNotNull(reader.cdDefaultDoc().getCommonData());
            // After cdDefaultDoc the current directory is Doc_0, so the bare name and the
            // Doc_0-prefixed name both reach an existing file, while a leading slash still
            // resolves from the work directory root.
            assertTrue(Files.exists(locator.getFile("PublicRes.xml")));
            assertTrue(Files.exists(locator.getFile("Doc_0/PublicRes.xml")));
            assertEquals(reader.getWorkDir().resolve("OFD.xml"), locator.getFile("/OFD.xml"));
            locator.restore();
            // After restore the current directory is the package root again, and no PublicRes.xml
            // exists there.
            assertFalse(Files.exists(locator.getFile("PublicRes.xml")));
            assertNotNull(reader.getTemplate("6").getPage().getContent());
            assertNull(reader.getTemplate("99"));
        }
    }

    @Test
    void annotationsSealsAttachmentsFromStream() throws Exception {
        OFDReader reader;
        try (InputStream in = Files.newInputStream(SampleOfd.create(tmp))) {
            // The stream is closed before the reader is used, so the reader must not need it after
            // construction.
            reader = new OFDReader(in);
        }
        Path workDir = reader.getWorkDir();
        try {
            List<AnnotionEntity> annots = reader.getAnnotationEntities();
            assertEquals(2, annots.size());
            // The first entity belongs to page 2 and holds annotation ID 20.
            assertEquals(reader.getPageObjectId(2).toString(), annots.get(0).getPageId());
            assertEquals("20", annots.get(0).getAnnots().get(0).getID().toString());
            assertEquals(2, reader.getAnnotations().getPages().size());

            // The first seal is the picture seal from Sign_0, so its bytes must equal sealPng
            // exactly and it must sit on page 1.
            StampAnnotEntity seal = reader.getStampAnnots().get(0);
            assertEquals("png", seal.getImgType());
            assertArrayEquals(SampleOfd.sealPng(), seal.getImageByte());
            assertEquals(reader.getPageObjectId(1).toString(), seal.getStampAnnots().get(0).getPageRef().toString());

            CT_Attachment attachment = reader.getAttachmentList().get(0);
            assertEquals("attached note\n", Files.readString(reader.getResourceLocator().getFile(attachment.getFileLoc())));
        } finally {
            reader.close();
        }
        // close deletes the work directory, and a second close must then succeed without throwing.
        assertFalse(Files.exists(workDir));
        reader.close();
    }

    @Test
    void sealPictureInV4SignatureAndV1Seal() throws Exception {
        byte[] png = SampleOfd.sealPng();
        // findPicture must walk the V4 signature down to the picture sequence, whose element 1
        // holds the image octets.
        ASN1Sequence v4 = OFDReader.findPicture(ASN1Primitive.fromByteArray(SampleOfd.sealSignature("png", png)));
        assertArrayEquals(png, ((ASN1OctetString) v4.getObjectAt(1)).getOctets());

        // GM/T 0031 V1 印章：header、esID、property（证书列表为 OCTET STRING 序列）、picture
        DERUTCTime time = new DERUTCTime("261215000000Z");
        // Unlike the V4 property built by sealSignature, this property has no second integer after
        // the name, and findPicture must still find the picture.
        ASN1Sequence v1Seal = seq(
                seq(seq(new DERIA5String("ES"), new ASN1Integer(1), new DERIA5String("V1")), new DERIA5String("seal-1"),
                        seq(new ASN1Integer(1), new DERUTF8String("seal"), seq(new DEROctetString(new byte[2])), time, time, time),
                        seq(new DERIA5String("ofd"), new DEROctetString(new byte[]{1, 2}), new ASN1Integer(30), new ASN1Integer(30))),
                seq(new DEROctetString(new byte[2]), new ASN1ObjectIdentifier("1.2.156.10197.1.501"), new DERBitString(new byte[2])));
        ASN1Sequence v1 = OFDReader.findPicture(ASN1Primitive.fromByteArray(v1Seal.getEncoded()));
        assertEquals("ofd", ((ASN1IA5String) v1.getObjectAt(0)).getString());

        // A sequence with nothing shaped like a picture gives null rather than an exception.
        assertNull(OFDReader.findPicture(seq(new ASN1Integer(1), new DEROctetString(new byte[2]))));
    }
}
