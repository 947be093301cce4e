/*
 * Builds sample OFD packages for the reader tests by zipping every file under the test resource
 * directory ofd/sample and adding parts generated at run time. These parts are a font read from
 * the host, two 64×64 images and two DER signature values. One signature carries a PNG seal
 * picture and the other an OFD seal that is itself a small zip. An optional entry name and text
 * edit let a test rewrite one XML part before it is zipped, which is how page box fallbacks are
 * tested. sealPng and sealSignature are public so tests can rebuild the exact embedded bytes and
 * compare them.
 */
package org.zallero.reader;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 测试用示例 OFD：把 src/test/resources/ofd/sample 打包为 .ofd，
 * 并加入字体（DejaVu Sans）、图片 PNG/JPEG 与两枚印章的签名值（图片印章、嵌套 OFD 印章；BouncyCastle 生成的 DER）。
 * 两页：第 1 页（ID 7）自有页面盒 148×210，含路径、文字、图片、组合图形与印章；
 * 第 2 页（ID 8）用文档 PageArea，带一个注释。
 */
public final class SampleOfd {

    /**
     * This file is read on every create, so a host without it makes create fail with an
     * IOException.
     */
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /**
     * Cached PNG bytes, read and written only inside sealPng under the class lock.
     */
    private static byte[] sealPng;

    private SampleOfd() {
    }

    /**
     * @param dir 输出目录
     * @return 生成的 .ofd 文件
     */
    public static Path create(Path dir) throws IOException {
        return create(dir, null, null);
    }

    /**
     * @param dir   输出目录
     * @param entry 需改写的 XML 条目，如 Doc_0/Document.xml；null 表示不改写
     * @param edit  条目文本改写
     * @return 生成的 .ofd 文件
     */
    public static Path create(Path dir, String entry, UnaryOperator<String> edit) throws IOException {
        Path src;
        try {
            // The sample root is found through a known file in it, and Paths.get works only while
            // the resources are plain files, not inside a jar.
            src = Paths.get(SampleOfd.class.getResource("/ofd/sample/OFD.xml").toURI()).getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        // createTempFile gives every call a unique name, so one test can build several packages in
        // the same directory.
        Path ofd = Files.createTempFile(dir, "sample", ".ofd");
        try (OutputStream out = Files.newOutputStream(ofd); ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> walk = Files.walk(src)) {
            // Sorting fixes the entry order from run to run, whatever order the file system walk
            // returns.
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path file : files) {
                // Names are relative to the sample root and always use forward slashes, for
                // example Doc_0/Document.xml, and this is the form the entry argument is matched
                // against.
                String name = src.relativize(file).toString().replace('\\', '/');
                byte[] data = Files.readAllBytes(file);
                // equals(null) is false, so with a null entry edit is never applied and may itself
                // be null.
                if (name.equals(entry)) {
                    data = edit.apply(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                put(zip, name, data);
            }
            // If a sample file had one of these names, putNextEntry would throw a ZipException for
            // a duplicate entry.
            put(zip, "Doc_0/Res/font_0.ttf", Files.readAllBytes(Paths.get(FONT)));
            put(zip, "Doc_0/Res/image_0.png", png(new Color(40, 90, 200)));
            put(zip, "Doc_0/Res/image_1.jpg", image(new Color(0, 150, 60), "jpg"));
            put(zip, "Doc_0/Signs/Sign_0/SignedValue.dat", sealSignature("png", sealPng()));
            put(zip, "Doc_0/Signs/Sign_1/SignedValue.dat", sealSignature("ofd", sealOfd()));
        }
        return ofd;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * @return 印章图片（红色圆环 PNG）
     */
    public static synchronized byte[] sealPng() throws IOException {
        // The image is generated once, and the clone keeps callers from changing the shared array,
        // so every call returns identical bytes.
        if (sealPng == null) {
            sealPng = png(null);
        }
        return sealPng.clone();
    }

    /**
     * @param fill 填充色；null 时画透明底红色圆环
     */
    private static byte[] png(Color fill) throws IOException {
        return image(fill, "png");
    }

    private static byte[] image(Color fill, String format) throws IOException {
        // PNG keeps an alpha channel so the ring stays on a transparent background; JPEG has no
        // alpha, so RGB is used and ImageIO can encode it.
        BufferedImage image = new BufferedImage(64, 64,
                "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (fill != null) {
            g.setColor(fill);
            g.fillRect(0, 0, 64, 64);
        } else {
            g.setColor(Color.RED);
            g.setStroke(new BasicStroke(4));
            // The ring stays inside the canvas: the oval spans 4 + 56 = 60, and half the 4-pixel
            // stroke adds 2, reaching 62 of 64.
            g.drawOval(4, 4, 56, 56);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * @return 嵌套 OFD 印章：单页 40×40，一个红色方框
     */
    private static byte[] sealOfd() throws IOException {
        // XML declaration placed before every part.
        String ns = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "OFD.xml", (ns + "<ofd:OFD xmlns:ofd=\"http://www.ofdspec.org/2016\" Version=\"1.0\" DocType=\"OFD\">"
                    + "<ofd:DocBody><ofd:DocInfo><ofd:DocID>1</ofd:DocID></ofd:DocInfo>"
                    + "<ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>").getBytes(StandardCharsets.UTF_8));
            // MaxUnitID 3 equals the highest ID used, which is the path object with ID 3.
            put(zip, "Doc_0/Document.xml", (ns + "<ofd:Document xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:CommonData>"
                    + "<ofd:MaxUnitID>3</ofd:MaxUnitID><ofd:PageArea><ofd:PhysicalBox>0 0 40 40</ofd:PhysicalBox></ofd:PageArea>"
                    + "</ofd:CommonData><ofd:Pages><ofd:Page ID=\"1\" BaseLoc=\"Pages/Page_0/Content.xml\"/></ofd:Pages>"
                    + "</ofd:Document>").getBytes(StandardCharsets.UTF_8));
            // With Boundary 2 2 36 36 and a square path from 0 0 to 36 36, the box sits 2 units
            // inside the 40×40 page on each side.
            put(zip, "Doc_0/Pages/Page_0/Content.xml", (ns + "<ofd:Page xmlns:ofd=\"http://www.ofdspec.org/2016\"><ofd:Content>"
                    + "<ofd:Layer ID=\"2\"><ofd:PathObject ID=\"3\" Boundary=\"2 2 36 36\" LineWidth=\"2\">"
                    + "<ofd:StrokeColor Value=\"255 0 0\"/><ofd:AbbreviatedData>M 0 0 L 36 0 L 36 36 L 0 36 C"
                    + "</ofd:AbbreviatedData></ofd:PathObject></ofd:Layer></ofd:Content></ofd:Page>").getBytes(StandardCharsets.UTF_8));
        }
        // The zip is only complete once the try block closes it, so the bytes are taken after
        // that.
        return out.toByteArray();
    }

    /**
     * GB/T 38540 签名值 SES_Signature（V4）：toSign → eseal → esealInfo → picture
     *
     * @param type 图像类型
     * @param data 图像数据
     * @return DER 编码
     */
    public static byte[] sealSignature(String type, byte[] data) throws IOException {
        // One fixed time is used for the signing time and all property times, so the output
        // depends only on the image type and bytes.
        DERGeneralizedTime time = new DERGeneralizedTime("20261215000000Z");
        ASN1ObjectIdentifier sm2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
        DERSequence header = seq(new DERIA5String("ES"), new ASN1Integer(4), new DERIA5String("Zallero"));
        // The fields are an integer 1, the name, a second integer 1, a one-element list of 4 zero
        // bytes, and then three times.
        DERSequence property = seq(new ASN1Integer(1), new DERUTF8String("Sample seal"), new ASN1Integer(1),
                seq(new DEROctetString(new byte[4])), time, time, time);
        // The picture holds the type string, the image octets and then two integers of 40; the
        // tests read element 0 and element 1.
        DERSequence picture = seq(new DERIA5String(type), new DEROctetString(data),
                new ASN1Integer(40), new ASN1Integer(40));
        // esealInfo is paired with zero-filled octets, the algorithm OID and zero signature bits.
        DERSequence seal = seq(seq(header, new DERIA5String("seal-1"), property, picture),
                seq(new DEROctetString(new byte[4]), sm2, new DERBitString(new byte[8])));
        // toSign holds version 4, the seal, the time, a 32-byte zero bit string and the signature
        // XML path.
        DERSequence toSign = seq(new ASN1Integer(4), seal, time, new DERBitString(new byte[32]),
                new DERIA5String("/Doc_0/Signs/Sign_0/Signature.xml"));
        // The outer sequence is toSign, the algorithm OID and a 64-byte zero bit string, encoded
        // as DER.
        return seq(toSign, sm2, new DERBitString(new byte[64])).getEncoded(ASN1Encoding.DER);
    }

    /**
     * Varargs shortcut for a DER sequence, which the reader tests also import statically.
     */
    static DERSequence seq(ASN1Encodable... items) {
        return new DERSequence(items);
    }
}
