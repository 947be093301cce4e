/*
 * Copies OFD structure data from a StructureSource onto an existing PDFBox document as outline
 * items, link annotations, embedded files, a catalog open action and document information fields.
 * The steps share two maps: writeOutlines fills bookmarkTargets, which annotation mapping and
 * bookmark-based Goto open actions read, and writeAttachments fills attachmentsById, which GotoA
 * links read. That is why writeAll runs them in a fixed order. toPdfDestination is shared by
 * outlines, links and the open action; it picks the page by semantic index and converts OFD
 * coordinates through that page's box. Many per-item problems are logged as warnings, and only
 * that item is dropped.
 */
package org.zallero.converter.pdf.write;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.zallero.converter.pdf.render.PageRendererImpl;
import org.zallero.converter.pdf.structure.AnnotationMapper;
import org.zallero.converter.pdf.structure.AttachmentMapper;
import org.zallero.converter.pdf.structure.MetadataMapper;
import org.zallero.converter.pdf.structure.OutlineMapper;
import org.zallero.converter.pdf.structure.PdfAction;
import org.zallero.converter.pdf.structure.PdfDestination;
import org.zallero.converter.pdf.structure.StructureMapper;
import org.zallero.core.action.Actions;
import org.zallero.core.action.CT_Action;
import org.zallero.core.action.actionType.Sound;
import org.zallero.core.action.actionType.URI;
import org.zallero.core.action.actionType.actionGoto.Bookmark;
import org.zallero.core.action.actionType.actionGoto.CT_Dest;
import org.zallero.core.action.actionType.actionGoto.Goto;
import org.zallero.core.action.actionType.actionGoto.OFDGotoTarget;
import org.zallero.core.action.actionType.actionMovie.Movie;
import org.zallero.core.annotation.pageannot.Annot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 结构信息写入器：把 OFD 的目录树、注释、附件、打开动作与文档信息写入 PDF。
 *
 * <p>执行顺序（{@link #writeAll()}）：</p>
 * <pre>
 *   1. 目录树   — 先写入，并收集目录目标位置，供注释/打开动作引用
 *   2. 附件     — 嵌入式文件规格（PDComplexFileSpecification），供 GotoA 引用
 *   3. 注释     — 逐页写入，Link 注释可引用目录目标与附件
 *   4. 打开动作 — 只允许 Goto/URI，Sound/Movie 一律跳过
 *   5. 文档信息 — 作者/标题/日期等
 * </pre>
 *
 * <p>构造时接收 PDF 页列表与对应的 OFD 页 ID 列表。</p>
 */
public final class PdfStructureWriter {

    private static final Logger logger = LoggerFactory.getLogger(PdfStructureWriter.class);

    private final PDDocument document;
    private final StructureSource source;
    /**
     * The position of a page in this list is the semantic page index used by destinations and by
     * source.pageBox, so the two must stay aligned.
     */
    private final List<PDPage> pdfPages;

    /** 目录标题 → 目标位置，供注释 Link 跳转与打开动作复用 */
    private final Map<String, PdfDestination> bookmarkTargets = new HashMap<>();
    /** 附件文件名 → PDF 复杂文件规格（供 PdfAction 的 GotoA 动作引用） */
    private final Map<String, PDComplexFileSpecification> attachmentsById = new HashMap<>();
    /** PDF 页 → OFD 页 ID（注释按页写入时需要） */
    private final Map<PDPage, String> pageIdByPdfPage = new HashMap<>();

    /**
     * 构造写入器。
     *
     * @param document PDF 文档
     * @param source   结构映射源
     * @param pdfPages PDF 页列表（语义页索引 → PDF 页）
     * @param pageIds  OFD 页 ID，与 pdfPages 一一对应
     */
    public PdfStructureWriter(PDDocument document, StructureSource source,
                              List<PDPage> pdfPages, List<String> pageIds) {
        // The constructor rejects inputs it cannot pair up, before any state is stored.
        if (document == null || source == null) {
            throw new IllegalArgumentException("PDF 文档与结构源数据不能为空");
        }
        // Pages and IDs are paired by position, so three pages with two IDs would leave a page
        // with no OFD ID and is refused.
        if (pdfPages == null || pageIds == null || pdfPages.size() != pageIds.size()) {
            throw new IllegalArgumentException("页面与页对象 ID 数量不一致");
        }
        this.document = document;
        this.source = source;
        // The list is copied, so later changes to the caller's list cannot shift the page indices
        // that destinations refer to.
        this.pdfPages = new ArrayList<>(pdfPages);
        // If the same page object appears twice, the later ID overwrites the earlier one in the
        // map.
        for (int i = 0; i < pdfPages.size(); i++) {
            this.pageIdByPdfPage.put(pdfPages.get(i), pageIds.get(i));
        }
    }

    /**
     * 写入目录树。
     *
     * @return 写入的书签节点数量（含子节点）
     */
    public int writeOutlines() {
        // Mapping warnings are logged, but they do not stop the outline from being written.
        OutlineMapper mapper = source.outlineMapper();
        StructureMapper.Result<OutlineMapper.BookmarkNode> result = mapper.map(source.getOutlines());
        warnAll(mapper.getName(), result.getWarnings());
        // With nothing mapped, no outline is set on the catalog, but bookmark targets are still
        // collected so that links and open actions can use them.
        if (result.isEmpty()) {
            collectBookmarkTargetsFromOutline(mapper);
            return 0;
        }
        // A fresh outline replaces any outline the catalog already had.
        PDDocumentOutline outline = new PDDocumentOutline();
        document.getDocumentCatalog().setDocumentOutline(outline);
        int count = 0;
        // The count includes descendants. For example, two roots where one has two children give 1
        // + (1 + 2) = 4.
        for (OutlineMapper.BookmarkNode node : result.getItems()) {
            count += appendNode(outline, node);
        }
        collectBookmarkTargetsFromOutline(mapper);
        return count;
    }

    /**
     * 收集目录目标位置（无论是否实际写入 PDF 目录树，都要收集），
     * 供注释 Link 跳转与 OpenAction 复用。
     */
    private void collectBookmarkTargetsFromOutline(OutlineMapper mapper) {
        // The source outlines are mapped a second time rather than reusing the caller's result, so
        // this also works when nothing was written.
        StructureMapper.Result<OutlineMapper.BookmarkNode> fresh = mapper.map(source.getOutlines());
        for (OutlineMapper.BookmarkNode node : fresh.getItems()) {
            collectBookmarkTargets(node);
        }
    }

    private void collectBookmarkTargets(OutlineMapper.BookmarkNode node) {
        // Nodes without a destination are not recorded. When two titles are equal, the later node
        // in depth-first order overwrites the earlier entry.
        if (node.getDestination() != null) {
            bookmarkTargets.put(node.getTitle(), node.getDestination());
        }
        for (OutlineMapper.BookmarkNode child : node.getChildren()) {
            collectBookmarkTargets(child);
        }
    }

    /**
     * Returns 1 for this item plus the items added under it, which gives writeOutlines its total.
     */
    private int appendNode(PDOutlineNode parent, OutlineMapper.BookmarkNode node) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(node.getTitle());
        // A destination that cannot be converted (for example, a page outside pdfPages) still
        // leaves a title-only outline entry.
        PDPageDestination destination = toPdfDestination(node.getDestination());
        if (destination != null) {
            item.setDestination(destination);
        }
        // addLast keeps siblings in the order the mapper produced them.
        parent.addLast(item);
        int count = 1;
        for (OutlineMapper.BookmarkNode child : node.getChildren()) {
            count += appendNode(item, child);
        }
        return count;
    }

    /**
     * 写入页面注释。
     *
     * @return 写入的注释数量
     */
    public int writeAnnotations() {
        int total = 0;
        // Pages are visited in pdfPages order. Each page's annotations are found through its OFD
        // page ID.
        for (PDPage page : pdfPages) {
            String pageId = pageIdByPdfPage.get(page);
            List<Annot> annots = source.getAnnotationsByPageId().get(pageId);
            if (annots == null || annots.isEmpty()) {
                continue;
            }
            // A mapper is created per page and given the bookmark targets collected so far. If
            // this runs before writeOutlines, it receives an empty map.
            AnnotationMapper mapper = source.annotationMapper(bookmarkTargets);
            StructureMapper.Result<AnnotationMapper.AnnotationTarget> result = mapper.map(annots);
            warnAll(mapper.getName() + "(page=" + pageId + ")", result.getWarnings());
            // indexOf gives the page's semantic index. If a page object is listed twice, this
            // returns its first position.
            PageRendererImpl.PageBox box = source.pageBox(pdfPages.indexOf(page));
            for (AnnotationMapper.AnnotationTarget target : result.getItems()) {
                // An IOException while adding to the page's annotation list skips only that
                // annotation and is logged with its ID.
                try {
                    PDAnnotation pdfAnnotation = toPdfAnnotation(target, box);
                    if (pdfAnnotation != null) {
                        page.getAnnotations().add(pdfAnnotation);
                        total++;
                    }
                } catch (IOException e) {
                    logger.warn("注释写入失败，已跳过：ID={}，原因：{}",
                            target.getAnnotId(), e.getMessage());
                }
            }
        }
        return total;
    }

    /**
     * 写入附件与 GotoA 动作目标。
     *
     * @return 写入的嵌入文件数量
     */
    public int writeAttachments() {
        // Each mapped attachment is embedded independently, and a failure on one does not stop the
        // others.
        AttachmentMapper mapper = source.attachmentMapper();
        StructureMapper.Result<AttachmentMapper.PdfAttachment> result =
                mapper.map(source.getAttachments());
        warnAll(mapper.getName(), result.getWarnings());
        int count = 0;
        for (AttachmentMapper.PdfAttachment attachment : result.getItems()) {
            try {
                PDEmbeddedFile embeddedFile = buildEmbeddedFile(attachment);
                // A null file means the path was missing or not a regular file; buildEmbeddedFile
                // has already logged this case.
                if (embeddedFile == null) {
                    continue;
                }
                PDComplexFileSpecification fileSpec = new PDComplexFileSpecification();
                // Both the plain and the Unicode name and file entries are set, so readers that
                // use either key find the file.
                fileSpec.setFile(attachment.getFileName());
                fileSpec.setFileUnicode(attachment.getFileName());
                fileSpec.setEmbeddedFile(embeddedFile);
                fileSpec.setEmbeddedFileUnicode(embeddedFile);
                // Keyed by attachment ID, which GotoA actions reference.
                attachmentsById.put(attachment.getId(), fileSpec);

                // 嵌入文件名树写入 Catalog
                if (document.getDocumentCatalog().getNames() == null) {
                    // The catalog's names dictionary is created on first use, so a document
                    // without one can still receive attachments.
                    document.getDocumentCatalog().setNames(
                            new PDDocumentNameDictionary(document.getDocumentCatalog()));
                }
                PDEmbeddedFilesNameTreeNode treeNode =
                        document.getDocumentCatalog().getNames().getEmbeddedFiles();
                // The embedded-files tree is likewise created only when it is absent, and it is
                // reused for later attachments.
                if (treeNode == null) {
                    treeNode = new PDEmbeddedFilesNameTreeNode();
                    document.getDocumentCatalog().getNames().setEmbeddedFiles(treeNode);
                }
                // The whole name map is replaced on each call. If two attachments share a file
                // name, the later one replaces the earlier one in the name tree, while
                // attachmentsById still holds both under their IDs.
                treeNode.setNames(merge(treeNode.getNames(), attachment.getFileName(), fileSpec));
                // Only attachments that were actually embedded are counted.
                count++;
            } catch (IOException e) {
                logger.warn("附件写入失败，已跳过：{}，原因：{}",
                        attachment.getFileName(), e.getMessage());
            }
        }
        return count;
    }

    /**
     * Builds a new map from the existing entries plus the new one. An entry with the same name is
     * replaced, and a null existing map is treated as empty.
     */
    private static Map<String, PDComplexFileSpecification> merge(
            Map<String, PDComplexFileSpecification> existing, String name,
            PDComplexFileSpecification value) {
        Map<String, PDComplexFileSpecification> merged = new HashMap<>();
        if (existing != null) {
            merged.putAll(existing);
        }
        merged.put(name, value);
        return merged;
    }

    /**
     * Returns null after logging a warning when the path is null or not a regular file. An
     * IOException from reading the file propagates to writeAttachments, which logs it and skips
     * the attachment.
     */
    private PDEmbeddedFile buildEmbeddedFile(AttachmentMapper.PdfAttachment attachment)
            throws IOException {
        if (attachment.getFilePath() == null) {
            logger.warn("附件缺少文件路径，已跳过：{}", attachment.getFileName());
            return null;
        }
        Path path = Paths.get(attachment.getFilePath());
        if (!Files.isRegularFile(path)) {
            logger.warn("附件路径不是可读文件，已跳过：{}", attachment.getFilePath());
            return null;
        }
        // The whole file is read into memory, so the declared size equals the number of embedded
        // bytes.
        byte[] data = Files.readAllBytes(path);
        PDEmbeddedFile embeddedFile = new PDEmbeddedFile(document, new ByteArrayInputStream(data));
        embeddedFile.setSubtype(attachment.getMimeType());
        embeddedFile.setSize(data.length);
        // Each date is written only if it passes the same zone conversion that toCalendar will
        // perform.
        if (isWritableDate(attachment.getCreationDate(), attachment.getFileName(), "创建")) {
            embeddedFile.setCreationDate(toCalendar(attachment.getCreationDate()));
        }
        if (isWritableDate(attachment.getModDate(), attachment.getFileName(), "修改")) {
            embeddedFile.setModDate(toCalendar(attachment.getModDate()));
        }
        return embeddedFile;
    }

    /**
     * 写入文档打开动作。只允许 Goto/URI，Sound/Movie 跳过。
     *
     * @return true 表示写入了有效动作，false 表示没有或已跳过
     */
    public boolean writeOpenAction() {
        // The first usable action wins. For example, [Sound, Goto to a missing page, URI] logs the
        // Sound, skips the Goto and makes the URI the open action.
        Actions actions = source.getDocumentActions();
        if (actions == null) {
            return false;
        }
        for (CT_Action ctAction : actions.getActions()) {
            // Null entries and entries without an action are skipped. Types other than Sound,
            // Movie, Goto and URI fall through the checks without a warning.
            if (ctAction == null || ctAction.getAction() == null) {
                continue;
            }
            Object action = ctAction.getAction();
            if (action instanceof Sound || action instanceof Movie) {
                logger.warn("不支持 Sound/Movie 动作，已跳过：{}",
                        action.getClass().getSimpleName());
                continue;
            }
            if (action instanceof Goto) {
                // A Goto open action is stored as the destination itself, not wrapped in a GoTo
                // action. If the destination is unresolvable, the loop moves on to the next
                // action.
                PDPageDestination destination = toPdfDestination(mapGotoTarget((Goto) action));
                if (destination != null) {
                    document.getDocumentCatalog().setOpenAction(destination);
                    return true;
                }
                continue;
            }
            if (action instanceof URI) {
                PDActionURI pdfAction = new PDActionURI();
                // A URI action is accepted without checking its value, so it ends the search right
                // away.
                pdfAction.setURI(((URI) action).getURI());
                document.getDocumentCatalog().setOpenAction(pdfAction);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null on any RuntimeException, including the ClassCastException raised when a target
     * is neither a Bookmark nor a CT_Dest.
     */
    private PdfDestination mapGotoTarget(Goto gotoAction) {
        try {
            OFDGotoTarget target = gotoAction.getTarget();
            if (target instanceof Bookmark) {
                // Bookmark targets are resolved by name through bookmarkTargets, so they only
                // resolve after writeOutlines has run.
                return bookmarkTargets.get(((Bookmark) target).getBookmarkName());
            }
            CT_Dest dest = (CT_Dest) target;
            // The OFD page ID is matched in its string form against the source's ID-to-index map.
            // An unknown ID gives a null index.
            Integer pageIndex = dest.getPageID() == null ? null
                    : source.getPageIndexById().get(dest.getPageID().toString());
            PdfDestination.Type type = OutlineMapper.toPdfType(dest.getType());
            // An unknown page or a destination type that OutlineMapper cannot translate yields no
            // destination.
            if (pageIndex == null || type == null) {
                return null;
            }
            // The raw OFD values are passed on; conversion into PDF space happens later in
            // toPdfDestination.
            return PdfDestination.ofdMm(type, pageIndex,
                    dest.getLeft(), dest.getTop(), dest.getRight(), dest.getBottom(), dest.getZoom());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 写入文档信息。
     *
     * @return 写入的 PDF 文档信息对象
     */
    public MetadataMapper.PdfMetadata writeMetadata() {
        MetadataMapper mapper = source.metadataMapper();
        StructureMapper.Result<MetadataMapper.PdfMetadata> result = mapper.map(source.getDocInfo());
        warnAll(mapper.getName(), result.getWarnings());
        // Only the first mapped item is used, and get(0) throws if the mapper returns no items.
        MetadataMapper.PdfMetadata metadata = result.getItems().get(0);

        PDDocumentInformation info = document.getDocumentInformation();
        // Optional fields are written only when present, so values already in the document
        // information are kept otherwise.
        if (metadata.getTitle() != null) {
            info.setTitle(metadata.getTitle());
        }
        if (metadata.getAuthor() != null) {
            info.setAuthor(metadata.getAuthor());
        }
        if (metadata.getSubject() != null) {
            info.setSubject(metadata.getSubject());
        }
        if (metadata.getKeywords() != null) {
            info.setKeywords(metadata.getKeywords());
        }
        if (metadata.getCreator() != null) {
            info.setCreator(metadata.getCreator());
        }
        // The producer is set unconditionally, so it replaces any earlier value even when the
        // mapped value is null.
        info.setProducer(metadata.getProducer());
        if (isWritableDate(metadata.getCreationDate(), "文档信息", "创建")) {
            info.setCreationDate(toCalendar(metadata.getCreationDate()));
        }
        if (isWritableDate(metadata.getModDate(), "文档信息", "修改")) {
            info.setModificationDate(toCalendar(metadata.getModDate()));
        }
        return metadata;
    }

    /**
     * 一次性写入全部结构信息（目录 → 附件 → 注释 → 打开动作 → 文档信息）。
     *
     * @return 写入统计摘要：outlines/annotations/attachments/openAction 数量
     */
    public Map<String, Integer> writeAll() {
        // LinkedHashMap keeps the summary keys in the order the steps run.
        Map<String, Integer> summary = new LinkedHashMap<>();
        // Outlines go first because they fill bookmarkTargets, which the annotation and
        // open-action steps read.
        summary.put("outlines", writeOutlines());
        // Attachments before annotations: GotoA links look up the attachments written here.
        summary.put("attachments", writeAttachments());
        summary.put("annotations", writeAnnotations());
        // The open action is counted as 1 when written and 0 otherwise. Metadata is written next,
        // but it is not part of the summary.
        summary.put("openAction", writeOpenAction() ? 1 : 0);
        writeMetadata();
        return summary;
    }

    // ---------------------------------------------------------------------
    // 映射产物写为 PDFBox 对象
    // ---------------------------------------------------------------------

    private PDAnnotation toPdfAnnotation(AnnotationMapper.AnnotationTarget target,
                                         PageRendererImpl.PageBox box) {
        // The OFD box is turned into a PDF rectangle using the page box origin and height. A null
        // result means the box could not be converted.
        double[] rect = target.toPdfRect(box.getY0(), box.getHeight());
        if (rect == null) {
            logger.warn("注释外接矩形无效，未生成 PDF 注释：ID={}",
                    target.getAnnotId());
            return null;
        }
        // Only Link annotations become PDF annotations. Every other type returns null without a
        // warning and is not counted.
        if ("Link".equals(target.getPdfAnnotationType())) {
            if (target.getAction() == null) {
                return null;
            }
            // A link whose action cannot be converted is dropped rather than written without an
            // action.
            PDAction pdfAction = toPdfAction(target.getAction());
            if (pdfAction == null) {
                return null;
            }
            PDAnnotationLink link = new PDAnnotationLink();
            applyRectangle(link, rect);
            link.setAction(pdfAction);
            PDBorderStyleDictionary border = new PDBorderStyleDictionary();
            // A zero border width keeps the link area from drawing a visible frame.
            border.setWidth(0);
            link.setBorderStyle(border);
            return link;
        }
        return null;
    }

    /**
     * The rect array is read as lower-left x, lower-left y, upper-right x, upper-right y, and each
     * value is narrowed to float.
     */
    private static void applyRectangle(PDAnnotation annotation, double[] rect) {
        PDRectangle rectangle = new PDRectangle();
        rectangle.setLowerLeftX((float) rect[0]);
        rectangle.setLowerLeftY((float) rect[1]);
        rectangle.setUpperRightX((float) rect[2]);
        rectangle.setUpperRightY((float) rect[3]);
        annotation.setRectangle(rectangle);
        // Clearing the hidden and invisible flags makes sure the link is shown and can be clicked.
        annotation.setHidden(false);
        annotation.setInvisible(false);
    }

    private PDAction toPdfAction(PdfAction action) {
        // Each action type maps to one PDFBox action. A null return means the link is not written.
        switch (action.getType()) {
            case URI: {
                PDActionURI uriAction = new PDActionURI();
                uriAction.setURI(action.getUri());
                return uriAction;
            }
            case GOTO: {
                PDPageDestination destination = toPdfDestination(action.getDestination());
                if (destination == null) {
                    return null;
                }
                PDActionGoTo gotoAction = new PDActionGoTo();
                gotoAction.setDestination(destination);
                return gotoAction;
            }
            case GOTO_A: {
                // Attachments are looked up by ID in the map filled by writeAttachments, so an
                // attachment that was skipped there also drops this link.
                PDComplexFileSpecification spec = attachmentsById.get(action.getAttachmentId());
                if (spec == null) {
                    logger.warn("GotoA 引用的附件不存在，已跳过：{}",
                            action.getAttachmentId());
                    return null;
                }
                // A GotoA action becomes a Launch action pointing at the embedded file
                // specification.
                PDActionLaunch launchAction = new PDActionLaunch();
                launchAction.setFile(spec);
                return launchAction;
            }
            // Any type other than URI, GOTO and GOTO_A lands here and is logged using its type
            // name.
            default:
                // Sound / Movie：不导出
                logger.warn("不支持 Sound/Movie 动作，已跳过：{}",
                        action.getType());
                return null;
        }
    }

    /** 与 {@link #toPdfAction(PdfAction)} 复用的目标转换逻辑：OFD 空间 → PDF 空间。 */
    public PDPageDestination toPdfDestination(PdfDestination destination) {
        // Returns null when there is no destination or when its page is outside pdfPages.
        if (destination == null) {
            return null;
        }
        int pageIndex = destination.getPageIndex();
        // The page index is zero-based, but the warning shows it one-based. For example, index 5
        // with three pages logs page 6.
        if (pageIndex < 0 || pageIndex >= pdfPages.size()) {
            logger.warn("目标页不存在（可能导出的是页面子集），已跳过：页码={}", pageIndex + 1);
            return null;
        }
        PageRendererImpl.PageBox box = source.pageBox(pageIndex);
        // The source's page box for that index is used to move the coordinates from OFD space into
        // PDF space.
        PdfDestination normalized = destination.toPdfCoordinates(box.getY0(), box.getHeight());
        PDPage targetPage = pdfPages.get(pageIndex);

        switch (normalized.getType()) {
            case XYZ: {
                PDPageXYZDestination xyz = new PDPageXYZDestination();
                xyz.setPage(targetPage);
                if (normalized.getLeft() != null) {
                    // Coordinates are rounded to whole numbers, so 100.6 becomes 101 and 100.4
                    // becomes 100. A missing left, top or zoom is left unset.
                    xyz.setLeft((int) Math.round(normalized.getLeft()));
                }
                if (normalized.getTop() != null) {
                    xyz.setTop((int) Math.round(normalized.getTop()));
                }
                if (normalized.getZoom() != null) {
                    // OFD and PDF both give the zoom as a factor (1 = 100 %), so it passes through as is.
                    xyz.setZoom(normalized.getZoom().floatValue());
                }
                return xyz;
            }
            case FIT_H: {
                PDPageFitWidthDestination fitWidth = new PDPageFitWidthDestination();
                fitWidth.setPage(targetPage);
                if (normalized.getTop() != null) {
                    // A fit-width destination keeps only the top coordinate.
                    fitWidth.setTop((int) Math.round(normalized.getTop()));
                }
                return fitWidth;
            }
            case FIT_V: {
                PDPageFitHeightDestination fitHeight = new PDPageFitHeightDestination();
                fitHeight.setPage(targetPage);
                if (normalized.getLeft() != null) {
                    // A fit-height destination keeps only the left coordinate.
                    fitHeight.setLeft((int) Math.round(normalized.getLeft()));
                }
                return fitHeight;
            }
            case FIT_R: {
                PDPageFitRectangleDestination fitRect = new PDPageFitRectangleDestination();
                fitRect.setPage(targetPage);
                // The rectangle is filled in only when all four sides are present. Otherwise the
                // FitR destination is returned with just its page.
                if (normalized.getLeft() != null && normalized.getBottom() != null
                        && normalized.getRight() != null && normalized.getTop() != null) {
                    fitRect.setLeft((int) Math.round(normalized.getLeft()));
                    fitRect.setBottom((int) Math.round(normalized.getBottom()));
                    fitRect.setRight((int) Math.round(normalized.getRight()));
                    fitRect.setTop((int) Math.round(normalized.getTop()));
                }
                return fitRect;
            }
            default: {
                // Every other type becomes a plain Fit destination on the target page.
                PDPageFitDestination fit = new PDPageFitDestination();
                fit.setPage(targetPage);
                return fit;
            }
        }
    }

    // ---------------------------------------------------------------------
    // 公共工具
    // ---------------------------------------------------------------------

    /**
     * 判断日期是否可安全写入 PDF。写入前先尝试转换，
     * 转换抛异常则跳过该字段，避免整体转换失败。
     */
    private static boolean isWritableDate(LocalDateTime dateTime, String owner, String field) {
        // Runs the same zone conversion that toCalendar will do, so a RuntimeException shows up
        // here. The field is then skipped with a warning instead of failing the whole write. The
        // owner and field arguments are only used in the log message.
        if (dateTime == null) {
            return false;
        }
        try {
            dateTime.toLocalDate().atStartOfDay();
            dateTime.atZone(ZoneId.systemDefault()).toInstant();
            return true;
        } catch (RuntimeException e) {
            logger.warn("{}的{}日期无法写入 PDF，已忽略：{}", owner, field, dateTime);
            return false;
        }
    }

    /**
     * Uses the JVM default zone, as isWritableDate does. The caller must pass a non-null value
     * that has already passed that check.
     */
    private static Calendar toCalendar(LocalDateTime dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
        return calendar;
    }

    /**
     * Each warning is logged with the mapper name as a prefix. An empty list logs nothing.
     */
    private static void warnAll(String mapperName, List<String> warnings) {
        for (String warning : warnings) {
            logger.warn("{}：{}", mapperName, warning);
        }
    }
}
