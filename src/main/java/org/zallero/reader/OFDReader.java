/*
 * Reads an OFD package by unzipping it into a temporary directory. open parses OFD.xml, the first
 * DocBody's Document.xml, and its public and document resources up front. The page, template,
 * annotation, signature and attachment getters later resolve each location against Document.xml or
 * the index file that names it, and parse those files on demand through the shared
 * ResourceLocator. Checked failures in these getters surface as UncheckedIOException. The page
 * list is built once and cached, and close deletes the working directory.
 */
package org.zallero.reader;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zallero.core.annotation.Annotations;
import org.zallero.core.annotation.pageannot.Annot;
import org.zallero.core.attachment.CT_Attachment;
import org.zallero.core.basicStructure.doc.CT_CommonData;
import org.zallero.core.basicStructure.doc.CT_PageArea;
import org.zallero.core.basicStructure.doc.Document;
import org.zallero.core.basicStructure.ofd.DocBody;
import org.zallero.core.basicStructure.pageObj.Page;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.signatures.appearance.StampAnnot;
import org.zallero.pkg.container.OFDDir;
import org.zallero.reader.model.AnnotionEntity;
import org.zallero.reader.model.StampAnnotEntity;
import org.zallero.reader.model.TemplatePageEntity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * OFD 文档读取器
 * <p>
 * 把 OFD 包解压到临时工作目录，读取默认文档（第一个 DocBody）的页面、模板、资源、注释、签章与附件；
 * {@link #close()} 删除工作目录。
 */
public class OFDReader implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(OFDReader.class);

    /**
     * Temporary directory holding the unzipped package. close sets it to null, so a second close
     * does nothing.
     */
    private Path workDir;

    private OFDDir ofdDir;

    private ResourceLocator locator;

    private DocBody docBody;

    /**
     * Document.xml 的包内绝对路径
     */
    private String docRoot;

    /**
     * Document.xml 根元素
     */
    private Element docElement;

    /**
     * Page elements under Pages in Document.xml, in document order; page number n maps to index
     * n-1.
     */
    private List<Element> pageRefs;

    private ResourceManage resMgt;

    /**
     * Cache filled on the first getPageList call.
     */
    private List<PageInfo> pageList;

    /**
     * 打开 OFD 文件
     *
     * @param ofdFile OFD 文件路径
     * @throws IOException 读取或解析失败
     */
    public OFDReader(Path ofdFile) throws IOException {
        try (InputStream in = Files.newInputStream(ofdFile)) {
            open(in);
        }
    }

    /**
     * 从流打开 OFD（如嵌套在印章中的 OFD）
     *
     * @param ofdStream OFD 字节流，不会被关闭
     * @throws IOException 读取或解析失败
     */
    public OFDReader(InputStream ofdStream) throws IOException {
        open(ofdStream);
    }

    /**
     * Fills the fields in a fixed order: unzip, locator, OFD.xml, Document.xml, page references,
     * then resources. Later steps need docRoot and the locator from earlier ones.
     */
    private void open(InputStream in) throws IOException {
        workDir = Files.createTempDirectory("ofd-reader-");
        try {
            unzip(in, workDir);
            locator = new ResourceLocator(workDir);
            ofdDir = new OFDDir(workDir);
            try {
                docBody = ofdDir.getOfd().getDocBody(0);
            } catch (DocumentException e) {
                throw new IOException("OFD.xml 解析失败", e);
            }
            docRoot = ResourceLocator.resolve("/", docBody.getDocRoot().getLoc().trim());
            docElement = read(docRoot);
            pageRefs = docElement.element("Pages").elements("Page");
            resMgt = new ResourceManage();
            CT_CommonData common = new Document(docElement).getCommonData();
            // Public resources are loaded ahead of document resources, and each location is
            // resolved against Document.xml's path.
            List<ST_Loc> resLocs = new ArrayList<>(common.getPublicResList());
            resLocs.addAll(common.getDocumentResList());
            for (ST_Loc loc : resLocs) {
                String resLoc = ResourceLocator.resolve(docRoot, loc.getLoc().trim());
                resMgt.load(resLoc, read(resLoc));
            }
        } catch (IOException | RuntimeException e) {
            // Deletes the temporary directory before rethrowing, because a constructor that throws
            // leaves no reader for the caller to close.
            close();
            throw e;
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        // The zip stream is never closed here, so the caller's stream stays open.
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // Normalizing before the check makes an entry such as ../x resolve outside dir, so it
            // is rejected.
            Path target = dir.resolve(entry.getName()).normalize();
            if (!target.startsWith(dir)) {
                throw new IOException("压缩包条目越出工作目录：" + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                // Copies only the current entry's bytes, since ZipInputStream signals end of
                // stream at the end of each entry. An entry that repeats a name overwrites the
                // earlier file.
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * 解析包内 XML 文件
     *
     * @param absLoc 包内绝对路径
     * @return 根元素
     */
    private Element read(String absLoc) throws IOException {
        try {
            // The identity function returns the parsed root element unchanged.
            return locator.get(absLoc, e -> e);
        } catch (DocumentException e) {
            throw new IOException("XML 解析失败：" + absLoc, e);
        }
    }

    /**
     * Lets the public getters, which declare no checked exceptions, report I/O and parse failures
     * as UncheckedIOException.
     */
    private Element readUnchecked(String absLoc) {
        try {
            return read(absLoc);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 删除工作目录；可重复调用
     *
     * @throws IOException 删除失败
     */
    @Override
    public void close() throws IOException {
        if (workDir != null) {
            FileUtils.deleteDirectory(workDir.toFile());
            workDir = null;
        }
    }

    /**
     * @return 解压后的包根目录（含 OFD.xml）；关闭后为 null
     */
    public Path getWorkDir() {
        return workDir;
    }

    /**
     * The returned directory is rooted at the working directory, which close deletes.
     */
    public OFDDir getOFDDir() {
        return ofdDir;
    }

    /**
     * @return 本读取器唯一的资源定位器
     */
    public ResourceLocator getResourceLocator() {
        return locator;
    }

    /**
     * @return 默认文档的资源管理器
     */
    public ResourceManage getResMgt() {
        return resMgt;
    }

    /**
     * Counts the Page references in Document.xml without reading any page file.
     */
    public int getNumberOfPages() {
        return pageRefs.size();
    }

    private Element pageRef(int pageNum) {
        // Page numbers are 1-based. With 5 pages, 1 to 5 are accepted, 0 or 6 throw, and 3 maps to
        // index 2.
        if (pageNum < 1 || pageNum > pageRefs.size()) {
            throw new IllegalArgumentException(String.format("%s 不是有效页码", pageNum));
        }
        return pageRefs.get(pageNum - 1);
    }

    /**
     * 读取页面内容
     *
     * @param pageNum 页码，从 1 开始
     * @return 页面 Content.xml
     */
    public Page getPage(int pageNum) {
        // BaseLoc is relative to Document.xml, so it is resolved against docRoot.
        String loc = pageRef(pageNum).attributeValue("BaseLoc").trim();
        return new Page(readUnchecked(ResourceLocator.resolve(docRoot, loc)));
    }

    /**
     * @param pageNum 页码，从 1 开始
     * @return 页面对象 ID（Document.xml 中 Pages/Page@ID）
     */
    public ST_ID getPageObjectId(int pageNum) {
        return ST_ID.getInstance(pageRef(pageNum).attributeValue("ID"));
    }

    /**
     * 全部页面描述，按逻辑顺序，下标从 0 开始；多次调用返回同一列表
     *
     * @return 页面描述列表
     */
    public List<PageInfo> getPageList() {
        if (pageList == null) {
            // The document-level PageArea box is the fallback for pages without a usable box of
            // their own.
            ST_Box docBox = physicalBox(new Document(docElement).getCommonData().getPageArea());
            List<PageInfo> list = new ArrayList<>();
            for (int n = 1; n <= pageRefs.size(); n++) {
                // Each page's Content.xml is parsed here, so the first call reads every page once.
                ST_Box box = physicalBox(getPage(n).getArea());
                // Order of choice: the page's box, then the document's, then 210 by 297. For
                // example, a page whose PhysicalBox has width 0 gets the document's box when that
                // one is valid.
                if (box == null) {
                    // 缺省为 A4 竖向（毫米）
                    box = docBox != null ? docBox : new ST_Box(0, 0, 210, 297);
                }
                list.add(new PageInfo(getPageObjectId(n), box));
            }
            pageList = list;
        }
        return pageList;
    }

    /**
     * @return 区域的 PhysicalBox；缺失或宽高非正时为 null
     */
    private static ST_Box physicalBox(CT_PageArea area) {
        ST_Box box = area == null ? null : area.getPhysicalBox();
        // Width and height are checked for null first, because comparing a null boxed value with 0
        // would throw.
        if (box == null || box.getWidth() == null || box.getHeight() == null
                || box.getWidth() <= 0 || box.getHeight() <= 0) {
            return null;
        }
        return box;
    }

    /**
     * 把资源定位器的当前目录移到默认文档目录（如 /Doc_0/），并返回其 Document.xml
     *
     * @return 默认文档
     * @throws IOException       读取失败
     * @throws DocumentException 解析失败
     */
    public Document cdDefaultDoc() throws IOException, DocumentException {
        locator.cd(docRoot);
        return new Document(docElement);
    }

    /**
     * @param templateId 模板页 ID（CommonData/TemplatePage@ID）
     * @return 模板页；未声明时为 null
     */
    public TemplatePageEntity getTemplate(String templateId) {
        // The first TemplatePage whose trimmed ID equals templateId is used, and its BaseLoc is
        // resolved against Document.xml.
        for (Element tpl : docElement.element("CommonData").elements("TemplatePage")) {
            if (templateId.equals(tpl.attributeValue("ID").trim())) {
                String loc = ResourceLocator.resolve(docRoot, tpl.attributeValue("BaseLoc").trim());
                return new TemplatePageEntity(new Page(readUnchecked(loc)));
            }
        }
        return null;
    }

    /**
     * @return 注释索引 Annotations.xml；文档无注释时为 null
     */
    public Annotations getAnnotations() {
        // The Annotations element holds the index file's location; when it is absent, null is
        // returned.
        String loc = docElement.elementTextTrim("Annotations");
        return loc == null ? null : new Annotations(readUnchecked(ResourceLocator.resolve(docRoot, loc)));
    }

    /**
     * 每个有注释的页面一项：页面 ID 与该页注释文件中的注释
     *
     * @return 注释列表；无注释时为空
     */
    public List<AnnotionEntity> getAnnotationEntities() {
        List<AnnotionEntity> result = new ArrayList<>();
        String loc = docElement.elementTextTrim("Annotations");
        if (loc == null) {
            return result;
        }
        String indexLoc = ResourceLocator.resolve(docRoot, loc);
        for (Element page : readUnchecked(indexLoc).elements("Page")) {
            // Each page's FileLoc is relative to the index file, not to Document.xml.
            String fileLoc = ResourceLocator.resolve(indexLoc, page.elementTextTrim("FileLoc"));
            List<Annot> annots = new ArrayList<>();
            for (Element annot : readUnchecked(fileLoc).elements("Annot")) {
                annots.add(new Annot(annot));
            }
            // One entry is added per listed page, even when its file holds no Annot elements.
            result.add(new AnnotionEntity(page.attributeValue("PageID").trim(), annots));
        }
        return result;
    }

    /**
     * 每个签名一项：Signature.xml 中的签章注释，以及印章文件（或签名值）中的印章图像
     *
     * @return 签章列表；无签名时为空
     */
    public List<StampAnnotEntity> getStampAnnots() {
        List<StampAnnotEntity> result = new ArrayList<>();
        // Signatures comes from the DocBody in OFD.xml, so its location is resolved against the
        // package root rather than docRoot.
        String loc = docBody.elementTextTrim("Signatures");
        if (loc == null) {
            return result;
        }
        String indexLoc = ResourceLocator.resolve("/", loc);
        for (Element entry : readUnchecked(indexLoc).elements("Signature")) {
            String sigLoc = ResourceLocator.resolve(indexLoc, entry.attributeValue("BaseLoc").trim());
            Element signature = readUnchecked(sigLoc);
            Element signedInfo = signature.element("SignedInfo");
            List<StampAnnot> annots = new ArrayList<>();
            for (Element annot : signedInfo.elements("StampAnnot")) {
                annots.add(new StampAnnot(annot));
            }
            List<String> derFiles = new ArrayList<>();
            // Candidate DER files, in order of preference: the seal file named under
            // SignedInfo/Seal, then the signed value file.
            if (signedInfo.element("Seal") != null) {
                derFiles.add(signedInfo.element("Seal").elementTextTrim("BaseLoc"));
            }
            derFiles.add(signature.elementTextTrim("SignedValue"));
            String type = null;
            byte[] data = null;
            for (String der : derFiles) {
                // Skips missing locations and stops trying once an image is found. If the seal
                // file has no picture, or fails to parse, the signed value is tried next.
                if (der == null || data != null) {
                    continue;
                }
                try {
                    // Both candidate paths are resolved relative to the Signature.xml file.
                    Path file = locator.getFile(ResourceLocator.resolve(sigLoc, der));
                    ASN1Sequence picture = findPicture(ASN1Primitive.fromByteArray(Files.readAllBytes(file)));
                    if (picture != null) {
                        // These casts hold because findPicture returns only sequences whose first
                        // two items have these types.
                        type = ((ASN1IA5String) picture.getObjectAt(0)).getString().trim();
                        data = ((ASN1OctetString) picture.getObjectAt(1)).getOctets();
                    }
                } catch (IOException | RuntimeException e) {
                    // The failure is logged and the loop moves on. If no candidate yields an
                    // image, type and data stay null in the entity.
                    log.warn("印章图像读取失败：{}，原因：{}", der, e.getMessage());
                }
            }
            result.add(new StampAnnotEntity(annots, type, data));
        }
        return result;
    }

    /**
     * 在印章（SES_Seal）或签名（SES_Signature）结构中深度优先查找印章图像信息
     * SES_ESPictrueInfo：首项为类型（IA5String），次项为数据（OCTET STRING）的序列。
     * V1 与 V4 版式中它都位于 esealInfo 内，签名文件中经 toSign → eseal 到达。
     *
     * @param node ASN.1 节点
     * @return 图像信息序列；未找到为 null
     */
    static ASN1Sequence findPicture(ASN1Encodable node) {
        // A tagged field is searched through its inner object.
        if (node instanceof ASN1TaggedObject) {
            return findPicture(((ASN1TaggedObject) node).getBaseObject());
        }
        if (!(node instanceof ASN1Sequence)) {
            return null;
        }
        ASN1Sequence seq = (ASN1Sequence) node;
        // The first sequence whose first two items are an IA5String and an OCTET STRING is taken,
        // even if it has more items. Otherwise the children are searched left to right, and the
        // first match wins.
        if (seq.size() >= 2 && seq.getObjectAt(0) instanceof ASN1IA5String
                && seq.getObjectAt(1) instanceof ASN1OctetString) {
            return seq;
        }
        for (ASN1Encodable child : seq) {
            ASN1Sequence found = findPicture(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 附件列表；附件文件位置已改写为包内绝对路径
     *
     * @return 附件列表；无附件时为空
     */
    public List<CT_Attachment> getAttachmentList() {
        List<CT_Attachment> result = new ArrayList<>();
        String loc = docElement.elementTextTrim("Attachments");
        if (loc == null) {
            return result;
        }
        String indexLoc = ResourceLocator.resolve(docRoot, loc);
        for (Element element : readUnchecked(indexLoc).elements("Attachment")) {
            CT_Attachment attachment = new CT_Attachment(element);
            if (attachment.getFileLoc() != null) {
                // FileLoc is relative to the attachments index file. Storing the resolved path
                // lets callers open the file without knowing where the index is.
                String file = ResourceLocator.resolve(indexLoc, attachment.getFileLoc().getLoc().trim());
                attachment.setFileLoc(new ST_Loc(file));
            }
            result.add(attachment);
        }
        return result;
    }
}
