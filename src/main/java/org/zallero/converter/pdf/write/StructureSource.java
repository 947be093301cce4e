/*
 * Collects the structure of an OFD document from an OFDReader: pages, outlines, document info,
 * attachments, annotations by page, and document actions. load reads each page and keeps only the
 * exported ones, in the exported order. It then builds pageIndexById, which maps a page object id
 * to a zero-based index into pages. The same map is handed to OutlineMapper and AnnotationMapper,
 * so their page numbers line up with the pages list. Most read failures become empty lists or null
 * rather than exceptions, and the reader is kept so pageBox can work out page sizes.
 */
package org.zallero.converter.pdf.write;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zallero.converter.pdf.render.PageRendererImpl;
import org.zallero.converter.pdf.structure.AnnotationMapper;
import org.zallero.converter.pdf.structure.AttachmentMapper;
import org.zallero.converter.pdf.structure.MetadataMapper;
import org.zallero.converter.pdf.structure.OutlineMapper;
import org.zallero.converter.pdf.structure.PdfDestination;
import org.zallero.core.action.Actions;
import org.zallero.core.annotation.Annotations;
import org.zallero.core.annotation.pageannot.AnnPage;
import org.zallero.core.annotation.pageannot.Annot;
import org.zallero.core.attachment.CT_Attachment;
import org.zallero.core.basicStructure.doc.Document;
import org.zallero.core.basicStructure.ofd.DocBody;
import org.zallero.core.basicStructure.ofd.docInfo.CT_DocInfo;
import org.zallero.core.basicStructure.outlines.CT_OutlineElem;
import org.zallero.core.basicStructure.pageObj.Page;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.reader.OFDReader;
import org.zallero.reader.model.AnnotionEntity;

/**
 * 为映射器与写入器汇集 OFD 文档结构数据。
 *
 * <p>包括页面、大纲、文档信息、注释、附件与文档动作，以及页面几何信息。</p>
 *
 */
public final class StructureSource {

    /** OFD 页面 -> 页面索引 */
    private final Map<String, Integer> pageIndexById;

    /** 导出的页面对象 */
    private final List<Page> pages;

    /** Document outline tree*/
    private final List<CT_OutlineElem> outlines;

    /** Document info block*/
    private final CT_DocInfo docInfo;

    /** Embedded attachments*/
    private final List<CT_Attachment> attachments;

    /** Annotations grouped by OFD page id */
    private final Map<String, List<Annot>> annotationsByPageId;

    /** Document-level actions */
    private final Actions documentActions;

    // 用于解析页面尺寸的读取器，可为空
    private OFDReader reader;

    /**
     * Null collections are replaced with new empty ones. Non-null ones are stored as given and
     * returned by the getters, so callers and mappers share the same instances. This constructor
     * leaves reader null.
     */
    public StructureSource(Map<String, Integer> pageIndexById,
                           List<Page> pages,
                           List<CT_OutlineElem> outlines,
                           CT_DocInfo docInfo,
                           List<CT_Attachment> attachments,
                           Map<String, List<Annot>> annotationsByPageId,
                           Actions documentActions) {
        this.pageIndexById = pageIndexById == null ? new HashMap<String, Integer>() : pageIndexById;
        this.pages = pages == null ? new ArrayList<Page>() : pages;
        this.outlines = outlines == null ? new ArrayList<CT_OutlineElem>() : outlines;
        this.docInfo = docInfo;
        this.attachments = attachments == null ? new ArrayList<CT_Attachment>() : attachments;
        this.annotationsByPageId = annotationsByPageId == null
                ? new HashMap<String, List<Annot>>() : annotationsByPageId;
        this.documentActions = documentActions;
        this.reader = null;
    }

    /**
     * Same as the constructor above, but it also keeps the reader that pageBox(int) passes to
     * PageRendererImpl.
     */
    public StructureSource(Map<String, Integer> pageIndexById, List<Page> pages,
                           List<CT_OutlineElem> outlines, CT_DocInfo docInfo,
                           List<CT_Attachment> attachments,
                           Map<String, List<Annot>> annotationsByPageId,
                           Actions documentActions, OFDReader reader) {
        this.pageIndexById = pageIndexById == null ? new HashMap<String, Integer>() : pageIndexById;
        this.pages = pages == null ? new ArrayList<Page>() : pages;
        this.outlines = outlines == null ? new ArrayList<CT_OutlineElem>() : outlines;
        this.docInfo = docInfo;
        this.attachments = attachments == null ? new ArrayList<CT_Attachment>() : attachments;
        this.annotationsByPageId = annotationsByPageId == null
                ? new HashMap<String, List<Annot>>() : annotationsByPageId;
        this.documentActions = documentActions;
        this.reader = reader;
    }

    /**
     * 从 {@code reader} 装入 {@code StructureSource}；
     * 当 {@code exportedPageIds} 非空时，只保留其中列出的页面对象 id，并按其顺序排列。
     */
    public static StructureSource load(OFDReader reader, Collection<String> exportedPageIds) {
        // With no reader, the result has no pages, outlines, attachments or annotations, and its
        // doc info and actions are null.
        if (reader == null) {
            return new StructureSource(null, null, null, null, null, null, null);
        }
        List<Page> pages = new ArrayList<Page>();
        Map<String, Integer> pageIndexById = new HashMap<String, Integer>();
        Map<String, List<Annot>> annotationsByPageId = new HashMap<String, List<Annot>>();

        int pageCount = reader.getNumberOfPages();
        // OFD page numbers here start at 1. A page whose id or content throws is skipped and takes
        // no index.
        for (int index = 1; index <= pageCount; index++) {
            String pageId;
            Page page;
            try {
                pageId = reader.getPageObjectId(index).toString();
                page = reader.getPage(index);
            } catch (RuntimeException skip) {
                continue; // 无法读取的页面跳过。
            }
            // A non-null exported collection filters pages by id. An empty, non-null collection
            // therefore keeps no pages.
            if (exportedPageIds != null && !exportedPageIds.contains(pageId)) {
                continue; // 页面不在导出的集合中。
            }
            pageIndexById.put(pageId, pages.size());
            pages.add(page);
        }
        // 按导出顺序重排，使页码与 PDF 页（PdfStructureWriter 的 pdfPages）一一对应
        if (exportedPageIds != null) {
            List<Page> docPages = new ArrayList<Page>(pages);
            Map<String, Integer> docIndex = new HashMap<String, Integer>(pageIndexById);
            pages.clear();
            pageIndexById.clear();
            // Pages are rebuilt in exported order. Example: exported [p3, p1] gives pages [p3, p1]
            // with p3 mapped to 0 and p1 to 1. An id listed twice adds its page twice, and
            // putIfAbsent keeps the first index. Ids not read from the document are left out.
            for (String id : exportedPageIds) {
                if (docIndex.containsKey(id)) {
                    pageIndexById.putIfAbsent(id, pages.size());
                    pages.add(docPages.get(docIndex.get(id)));
                }
            }
        }
        // 只保留导出页面的注释
        try {
            Map<String, List<Annot>> byPage = readAnnotations(reader);
            for (Map.Entry<String, List<Annot>> entry : byPage.entrySet()) {
                // Annotations are kept only for pages that ended up in pageIndexById.
                if (pageIndexById.containsKey(entry.getKey())) {
                    annotationsByPageId.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (RuntimeException ignored) {
            // 注释读取失败时忽略
        }

        List<CT_OutlineElem> outlines = readOutlines(reader);
        CT_DocInfo docInfo = readDocInfo(reader);
        List<CT_Attachment> attachments = readAttachments(reader);

        Actions documentActions = null;
        try {
            // Reading the actions is wrapped in a try, so a failure here leaves documentActions
            // null and does not stop the load.
            Document document = reader.cdDefaultDoc();
            if (document != null) {
                documentActions = document.getActions();
            }
        } catch (Exception ignored) {
            // document actions are optional
        }
        return new StructureSource(pageIndexById, pages, outlines, docInfo, attachments,
                annotationsByPageId, documentActions, reader);
    }

    /**
     * 读取注释，按 OFD 页面 id 分组。
     */
    private static Map<String, List<Annot>> readAnnotations(OFDReader reader) {
        Map<String, List<Annot>> result = new HashMap<String, List<Annot>>();
        Annotations annotations = reader.getAnnotations();
        if (annotations == null || annotations.getPages() == null) {
            return result;
        }
        // Every page listed in the annotation index gets an entry, even one with no annotations in
        // it.
        for (AnnPage annPage : annotations.getPages()) {
            if (annPage != null && annPage.getPageID() != null) {
                // 预先登记注释页，允许其注释列表为空
                result.put(annPage.getPageID().toString(), new ArrayList<Annot>());
            }
        }
        for (AnnotionEntity entity : reader.getAnnotationEntities()) {
            if (entity == null || entity.getPageId() == null) {
                continue;
            }
            // Entity page ids are used as String keys, the same form that pageIndexById uses. A
            // page that was not registered earlier gets its list here.
            List<Annot> list = result.get(entity.getPageId());
            if (list == null) {
                list = new ArrayList<Annot>();
                result.put(entity.getPageId(), list);
            }
            if (entity.getAnnots() != null) {
                list.addAll(entity.getAnnots());
            }
        }

        return result;
    }

    private static List<CT_OutlineElem> readOutlines(OFDReader reader) {
        try {
            Document document = reader.cdDefaultDoc();
            if (document == null || document.getOutlines() == null) {
                return new ArrayList<CT_OutlineElem>();
            }
            // The outline elements are copied into a new list, so later changes to that list do
            // not touch the document object.
            return new ArrayList<CT_OutlineElem>(document.getOutlines().getOutlineElems());
        } catch (Exception ignored) {
            return new ArrayList<CT_OutlineElem>();
        }
    }

    private static CT_DocInfo readDocInfo(OFDReader reader) {
        try {
            DocBody docBody = reader.getOFDDir().getOfd().getDocBody();
            return docBody == null ? null : docBody.getDocInfo();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static List<CT_Attachment> readAttachments(OFDReader reader) {
        List<CT_Attachment> result;
        try {
            // If the attachment list cannot be read, the result is an empty list and no paths are
            // rewritten.
            result = new ArrayList<CT_Attachment>(reader.getAttachmentList());
        } catch (RuntimeException ignored) {
            return new ArrayList<CT_Attachment>();
        }
        // 工作目录下存在的附件文件，位置改写为绝对路径
        Path workDir = reader.getWorkDir();
        if (workDir == null) {
            return result;
        }
        Path baseDir = workDir.toAbsolutePath().normalize();
        for (CT_Attachment attachment : result) {
            ST_Loc loc = attachment.getFileLoc();
            if (loc == null) {
                continue;
            }
            String relative = loc.getLoc();
            // Leading slashes are removed so that resolve treats the location as relative to the
            // work directory. Example: /Attachs/a.pdf becomes baseDir/Attachs/a.pdf.
            while (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            Path file = baseDir.resolve(relative).normalize();
            // The location is rewritten only when the normalized path stays under the work
            // directory and is an existing regular file. Otherwise, for example a path climbing
            // above the work directory with "..", the original location is kept.
            if (file.startsWith(baseDir) && Files.isRegularFile(file)) {
                attachment.setFileLoc(new ST_Loc(file.toAbsolutePath().toString()));
            }
        }
        return result;
    }

    public Map<String, Integer> getPageIndexById() {
        return pageIndexById;
    }

    public List<Page> getPages() {
        return pages;
    }

    public List<CT_OutlineElem> getOutlines() {
        return outlines;
    }

    public CT_DocInfo getDocInfo() {
        return docInfo;
    }

    public List<CT_Attachment> getAttachments() {
        return attachments;
    }

    public Map<String, List<Annot>> getAnnotationsByPageId() {
        return annotationsByPageId;
    }

    public Actions getDocumentActions() {
        return documentActions;
    }

    /**
     * Resolved {@code [pageX, pageY, pageW, pageH]} MediaBox in millimetres
     * for the page at {@code pageIndex} in the source document, or the A4
     * portrait default when the index is out of range.
     *
     * @deprecated Use {@link #pageBox(int)} with injected ofdreader.
     */
    @Deprecated
    public PageRendererImpl.PageBox pageBox(int pageIndex, OFDReader reader) {
        // Works like pageBox(int) but uses the reader passed in rather than the one stored. An
        // index outside pages gives a box of 0, 0, 210, 297.
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return new PageRendererImpl.PageBox(0, 0, 210d, 297d);
        }
        return PageRendererImpl.pageBox(pages.get(pageIndex), reader);
    }

    /**
     * Resolved {@code [pageX, pageY, pageW, pageH]} MediaBox in millimetres
     * for the page at {@code pageIndex} in the source document, or the A4
     * portrait default when the index is out of range.
     */
    public PageRendererImpl.PageBox pageBox(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return new PageRendererImpl.PageBox(0, 0, 210d, 297d);
        }
        // The index counts positions in pages, which follow the exported order. The stored reader
        // is null when the seven-argument constructor was used.
        return PageRendererImpl.pageBox(pages.get(pageIndex), reader);
    }

    /**
     * Raw physical box of the page at {@code pageIndex}, or {@code null}
     * when the index is out of range / the page carries no area.
     */
    public ST_Box physicalBox(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            return null;
        }
        Page page = pages.get(pageIndex);
        // A page that is null or has no Area gives null, the same as an index out of range.
        if (page == null || page.getArea() == null) {
            return null;
        }
        return page.getArea().getPhysicalBox();
    }

    /** Outline mapper sharing this source's resolved page-index table. */
    public OutlineMapper outlineMapper() {
        // Each call makes a new mapper, but all of them read the same pageIndexById instance.
        return new OutlineMapper(pageIndexById);
    }

    /** Annotation mapper sharing this source's resolved page-index table. */
    public AnnotationMapper annotationMapper(Map<String, PdfDestination> bookmarkTargets) {
        return new AnnotationMapper(pageIndexById, bookmarkTargets);
    }

    public AttachmentMapper attachmentMapper() {
        return new AttachmentMapper();
    }

    public MetadataMapper metadataMapper() {
        return new MetadataMapper();
    }
}
