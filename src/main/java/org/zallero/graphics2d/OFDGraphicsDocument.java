/*
 * Builds a single-document OFD package. A temporary directory holds the package files, while the
 * Document.xml tree and each page's Content tree stay in memory until close writes them, adds
 * OFD.xml and zips the directory into the output file. newPage hands out an OFDPageGraphics2D
 * bound to that page's layer. Every object ID comes from the one counter behind newId, whose final
 * value becomes MaxUnitID. All drawing must happen before close, because page trees are serialized
 * only there.
 */
package org.zallero.graphics2d;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicStructure.doc.Document;
import org.zallero.core.basicType.ST_ID;
import org.zallero.pkg.container.DocDir;
import org.zallero.pkg.container.OFDDir;

/**
 * 正在生成的 OFD 文档（单文档 Doc_0）。
 * <p>
 * 包内容先写入临时目录，{@link #close()} 时写出 OFD.xml、Document.xml、DocumentRes.xml
 * 与各页 Content.xml，并打包为 OFD 文件。页面坐标单位为毫米。
 */
public class OFDGraphicsDocument implements Closeable {

    /** 正在写出的文档目录 Doc_0 */
    public final DocDir docDir;
    /** 文档资源登记表 */
    public final ResManager resMgr;

    private final Path outOfd;
    private final Path workDir;
    private final OFDDir ofdDir;
    private final Document document;
    /**
     * Handles into the Document tree that later calls fill in: MaxUnitID at close, the page area
     * at the first newPage, and one Page entry per newPage.
     */
    private final Element maxUnitId;
    private final Element physicalBox;
    private final Element pages;
    /** 各页 Content.xml 根元素 */
    private final List<OFDElement> pageList = new ArrayList<>();
    /**
     * Highest ID handed out so far; zero means none yet, so the first ID issued is 1.
     */
    private long maxId = 0;
    /**
     * Set before any writing starts, so a second close returns at once even if the first one
     * threw.
     */
    private boolean closed = false;

    /**
     * @param outOfd 输出的 OFD 文件
     */
    public OFDGraphicsDocument(Path outOfd) throws IOException {
        this.outOfd = outOfd;
        this.workDir = Files.createTempDirectory("ofd-writer-");
        this.ofdDir = new OFDDir(workDir);
        this.docDir = ofdDir.obtainDocDefault();
        this.resMgr = new ResManager(this);
        this.document = new Document();
        Element common = document.addElement("ofd:CommonData");
        maxUnitId = common.addElement("ofd:MaxUnitID");
        physicalBox = common.addElement("ofd:PageArea").addElement("ofd:PhysicalBox");
        // This box is only a starting value; the first newPage overwrites it with that page's own
        // size.
        physicalBox.setText("0 0 210 297");
        common.addElement("ofd:DocumentRes").setText("DocumentRes.xml");
        pages = document.addElement("ofd:Pages");
    }

    /**
     * 新建一页。
     *
     * @param widthMm  页宽（毫米）
     * @param heightMm 页高（毫米）
     * @return 该页的绘制句柄，设备空间即页面毫米坐标（左上角原点，y 向下）
     */
    public OFDPageGraphics2D newPage(double widthMm, double heightMm) {
        // The index is the number of pages made before this one, so the first page is Page_0, and
        // close writes its Content.xml under the same index.
        int index = pageList.size();
        // IDs are taken in order, the page here and its layer below, so on a fresh document the
        // first page gets 1 and its layer 2.
        ST_ID pageId = newId();
        // Example: newPage(100, 50.25) gives "0 0 100 50.25", with fmt rounding each side to three
        // decimals.
        String box = "0 0 " + OFDPageGraphics2D.fmt(widthMm) + " " + OFDPageGraphics2D.fmt(heightMm);
        if (index == 0) {
            physicalBox.setText(box);
        }
        pages.addElement("ofd:Page")
                .addAttribute("ID", pageId.toString())
                .addAttribute("BaseLoc", "Pages/Page_" + index + "/Content.xml");
        OFDElement page = new OFDElement("Page");
        page.addElement("ofd:Area").addElement("ofd:PhysicalBox").setText(box);
        Element layer = page.addElement("ofd:Content").addElement("ofd:Layer");
        layer.addAttribute("ID", newId().toString());
        pageList.add(page);
        return new OFDPageGraphics2D(this, pageId, layer);
    }

    /**
     * 写出全部文件并打包为 OFD；临时目录随后删除。重复调用无效果。
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            // MaxUnitID is set only here because IDs keep being issued while drawing; it equals
            // the last ID handed out.
            maxUnitId.setText(String.valueOf(maxId));
            docDir.putXml("Document.xml", document);
            docDir.putXml("DocumentRes.xml", resMgr.toRes());
            for (int i = 0; i < pageList.size(); i++) {
                docDir.putXml("Pages/Page_" + i + "/Content.xml", pageList.get(i));
            }
            ofdDir.putXml("OFD.xml", buildOfd());
            zip();
        } finally {
            FileUtils.deleteDirectory(workDir.toFile());
        }
    }

    /** 分配下一个对象 ID（MaxUnitID 随之增加） */
    ST_ID newId() {
        return new ST_ID(++maxId);
    }

    OFDDir getOfdDir() {
        return ofdDir;
    }

    Document getDocument() {
        return document;
    }

    /**
     * 以 PNG 写入 Res 目录并登记 MultiMedia；内容相同的图像共用一个资源。
     */
    ST_ID addImage(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer accepts this image type. Redrawing the
        // image into a TYPE_INT_ARGB copy gives the writer a type it handles, and reset first
        // drops any partial output.
        if (!ImageIO.write(image, "png", out)) {
            BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            argb.createGraphics().drawImage(image, 0, 0, null);
            out.reset();
            ImageIO.write(argb, "png", out);
        }
        byte[] png = out.toByteArray();
        // The file name depends only on the PNG bytes, so the same image drawn twice maps to the
        // same file.
        String fileName = "Image_" + digest(png) + ".png";
        docDir.obtainRes().putFile(fileName, png);
        OFDElement media = new OFDElement("MultiMedia");
        media.addAttribute("Type", "Image");
        media.addAttribute("Format", "PNG");
        media.addElement("ofd:MediaFile").setText(fileName);
        return resMgr.addRawWithCache(media);
    }

    private static String digest(byte[] data) {
        try {
            // Keeps the first 16 hex digits, that is the first 8 bytes of the hash, and rethrows
            // the checked exception as IllegalStateException.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private OFDElement buildOfd() {
        OFDElement ofd = new OFDElement("OFD");
        ofd.addAttribute("Version", "1.0");
        ofd.addAttribute("DocType", "OFD");
        Element body = ofd.addElement("ofd:DocBody");
        Element info = body.addElement("ofd:DocInfo");
        // DocID is a random UUID with its hyphens removed, giving 32 hex characters. CreationDate
        // is the local date in ISO yyyy-MM-dd form.
        info.addElement("ofd:DocID").setText(UUID.randomUUID().toString().replace("-", ""));
        info.addElement("ofd:CreationDate").setText(LocalDate.now().toString());
        body.addElement("ofd:DocRoot").setText("Doc_0/Document.xml");
        return ofd;
    }

    /** 打包临时目录，OFD.xml 置于首位 */
    private void zip() throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(workDir)) {
            // Only regular files are packed, in Path sort order, so the same set of files always
            // gives the same entry order.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        Path ofdXml = workDir.resolve("OFD.xml");
        // close has written OFD.xml before zip runs; here it is moved to be the first entry.
        files.remove(ofdXml);
        files.add(0, ofdXml);
        try (OutputStream os = Files.newOutputStream(outOfd); ZipOutputStream zip = new ZipOutputStream(os)) {
            for (Path file : files) {
                // Entry names are relative to the package root, with backslashes turned into the
                // forward slashes zip entries use.
                zip.putNextEntry(new ZipEntry(workDir.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
