/*
 * Copies the OFD document's attachments into the PDF as embedded files. writeAttachments maps the
 * attachment list through AttachmentMapper and logs the mapper's warnings. It reads each mapped
 * file from disk through readFile and stores it as a file specification in the catalog's
 * EmbeddedFiles name tree, keeping entries the tree already held. Files that are missing or
 * unreadable are logged and left out.
 */
package org.zallero.converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.zallero.converter.pdf.structure.AttachmentMapper;
import org.zallero.converter.pdf.structure.StructureMapper;
import org.zallero.core.attachment.CT_Attachment;
import org.zallero.reader.OFDReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OFD 附件 → PDF EmbeddedFile 写入器。
 *
 * <p>本类只负责附件结构的装配与合并，附件结构映射语义委托给 {@link AttachmentMapper}；
 * 这里的仅有额外逻辑是 I/O（读取附件字节）—— 缺文件时跳过并 warn。
 *
 * <p>实现策略：
 * <p>1. 构造 {@link PDEmbeddedFilesNameTreeNode} 并追加到 PDF 的 Catalog → Names →
 *    EmbeddedFiles；若树已存在则合并已有项。
 * <p>2. 每个附件通过 {@link PDComplexFileSpecification} 包装为 Filespec 字典，
 *    实际字节由 {@link PDEmbeddedFile} 承载。
 * <p>3. 不写 {@code Desc}、不写关联关系。
 */
final class StructureWriterSupport {
    private static final Logger logger = LoggerFactory.getLogger(StructureWriterSupport.class);

    private StructureWriterSupport() {
    }

    /**
     * 把 OFD 中的附件写到 PDF 的 EmbeddedFiles 名称树。
     *
     * <p>若附件清单为空或映射结果为空，则不会改变 PDF 结构。
     *
     * @param pdf       目标 PDF
     * @param ofdReader OFD 解析器
     * @throws IOException PDF 写入失败
     */
    static void writeAttachments(PDDocument pdf, OFDReader ofdReader) throws IOException {
        if (pdf == null || ofdReader == null) {
            throw new IllegalArgumentException("PDF 文档与 OFD 解析器不能为空");
        }
        List<CT_Attachment> attachments = ofdReader.getAttachmentList();
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        AttachmentMapper mapper = new AttachmentMapper();
        StructureMapper.Result<AttachmentMapper.PdfAttachment> mapped = mapper.map(attachments);
        // Warnings are logged before the emptiness check, so they still appear when mapping
        // produced nothing to write.
        for (String warning : mapped.getWarnings()) {
            logger.warn("[{}] {}", "OFD2PDF", warning);
        }
        if (mapped.isEmpty()) {
            return;
        }

        // 准备 EmbeddedFiles 名称树
        PDDocumentNameDictionary names = pdf.getDocumentCatalog().getNames();
        if (names == null) {
            names = new PDDocumentNameDictionary(pdf.getDocumentCatalog());
            pdf.getDocumentCatalog().setNames(names);
        }
        PDEmbeddedFilesNameTreeNode efTree = names.getEmbeddedFiles();
        if (efTree == null) {
            efTree = new PDEmbeddedFilesNameTreeNode();
            names.setEmbeddedFiles(efTree);
        }
        // 保留已有项，再按映射结果顺序追加附件
        Map<String, PDComplexFileSpecification> existing = efTree.getNames();
        // A LinkedHashMap keeps insertion order. A mapped attachment whose file name matches an
        // existing key replaces that entry in its original position. A later attachment with the
        // same name overwrites an earlier one.
        Map<String, PDComplexFileSpecification> merged =
                existing == null ? new LinkedHashMap<>() : new LinkedHashMap<>(existing);
        for (AttachmentMapper.PdfAttachment attachment : mapped.getItems()) {
            // A null result means the file was missing, unreadable or had no path. Only that
            // attachment is skipped, and the rest are still written.
            byte[] data = readFile(attachment.getFilePath());
            if (data == null) {
                continue;
            }

            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            // The file name serves as both the plain and Unicode file name and as the name-tree
            // key below.
            spec.setFile(attachment.getFileName());
            spec.setFileUnicode(attachment.getFileName());

            // The embedded stream is built from bytes already in memory, and Size records their
            // length. For example, a 12345-byte file gets Size 12345.
            PDEmbeddedFile embedded = new PDEmbeddedFile(pdf, new ByteArrayInputStream(data));
            embedded.setSize(data.length);
            spec.setEmbeddedFile(embedded);
            // The same embedded file object is registered under both the plain and Unicode
            // embedded-file entries.
            spec.setEmbeddedFileUnicode(embedded);

            merged.put(attachment.getFileName(), spec);
        }
        // setNames replaces the tree's entries with the whole merged map, which is why the
        // existing entries were copied in first.
        efTree.setNames(merged);
    }

    /**
     * 读取附件真实字节。文件缺失或读取失败时返回 {@code null} 并打印告警。
     *
     * @param filePath 附件文件路径
     * @return 文件字节；文件缺失或 IO 异常返回 null
     */
    private static byte[] readFile(String filePath) {
        // A null path is skipped without a warning, unlike a missing file, which is logged.
        if (filePath == null) {
            return null;
        }
        Path file = Paths.get(filePath);
        if (!Files.exists(file)) {
            logger.warn("[{}] 附件文件不存在，已跳过：{}", "OFD2PDF", filePath);
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Bytes are copied in 8 KiB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            logger.warn("[{}] 附件读取失败，已跳过：{}（{}）",
                    "OFD2PDF", filePath, e.getMessage());
            return null;
        }
    }

}
