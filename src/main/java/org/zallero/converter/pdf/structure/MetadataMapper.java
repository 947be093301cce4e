/*
 * Converts an OFD document-info object into one PdfMetadata value and wraps it in a
 * StructureMapper.Result together with any warnings. map reads the title, author, subject,
 * creator, keywords and two dates from CT_DocInfo, reshapes creator and keywords, and sets the
 * producer to PRODUCER in both branches. Dates go through safeDateTime, which turns a failing
 * getter into a warning and a null date instead of an exception.
 */
package org.zallero.converter.pdf.structure;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.zallero.core.basicStructure.ofd.docInfo.CT_DocInfo;

/**
 * OFD {@code DocInfo} 到 PDF 文档属性的纯映射组件。
 */
public final class MetadataMapper implements StructureMapper
{
    /**
     * 当前转换器标识，写入 PDF Producer 字段。
     */
    public static final String PRODUCER = "ZALLERO (org.zallero.converter)";

    @Override
    public String getName()
    {
        return "MetadataMapper";
    }

    /**
     * 映射文档信息为 PDF Metadata，缺省字段以 {@code null} 占位。
     *
     * @param docInfo OFD 文档信息，允许 {@code null}
     * @return 映射结果（始终 1 个 PdfMetadata 元素）
     */
    public Result<PdfMetadata> map(CT_DocInfo docInfo)
    {
        List<String> warnings = new ArrayList<>();
        // With no document info the result still holds one metadata object carrying only the
        // producer, so callers can read item zero in every case.
        if (docInfo == null)
        {
            return new Result<>(Collections.singletonList(new PdfMetadata(
                    null, null, null, null, null,
                    PRODUCER, null, null)), warnings);
        }
        String creator = docInfo.getCreator();
        String creatorVersion = docInfo.getCreatorVersion();
        // Creator and version are joined with one space, e.g. creator "Writer" and version "2.1"
        // give "Writer 2.1". A blank version gives just "Writer", and a null creator gives null
        // even when a version exists.
        String creatorText = creator == null ? null
                : (creatorVersion == null || creatorVersion.trim().isEmpty()
                ? creator : creator + " " + creatorVersion);
        String keywords = null;
        if (docInfo.getKeywords() != null)
        {
            List<String> list = new ArrayList<>();
            // Only element children count, so plain text nodes between them are skipped; each
            // element's text is trimmed.
            for (Object node : docInfo.getKeywords().content())
            {
                if (node instanceof Element)
                {
                    String text = ((Element) node).getTextTrim();
                    // Empty keyword elements are dropped, so children "a", " b " and "" yield
                    // "a,b".
                    if (!text.isEmpty())
                    {
                        list.add(text);
                    }
                }
            }
            if (!list.isEmpty())
            {
                // If every keyword element was empty, the field stays null rather than becoming an
                // empty string.
                keywords = String.join(",", list);
            }
        }
        // The two dates are read independently, so a bad creation date does not stop the
        // modification date from being kept.
        LocalDateTime creation = safeDateTime(docInfo, true, warnings);
        LocalDateTime mod = safeDateTime(docInfo, false, warnings);
        PdfMetadata metadata = new PdfMetadata(
                docInfo.getTile(),
                docInfo.getAuthor(),
                docInfo.getSubject(),
                keywords,
                creatorText,
                PRODUCER,
                creation,
                mod);
        // Only null is tested here, so an empty-string title or author does not raise this
        // warning.
        if (metadata.getTitle() == null && metadata.getAuthor() == null)
        {
            warnings.add("OFD 文档信息缺少标题与作者，PDF 仅写入 Producer 与日期");
        }
        return new Result<>(Collections.singletonList(metadata), warnings);
    }

    /**
     * 安全解析文档信息日期，格式非法时记录警告且保持空值。
     */
    private static LocalDateTime safeDateTime(CT_DocInfo docInfo,
                                              boolean creation,
                                              List<String> warnings)
    {
        try
        {
            // Any RuntimeException thrown while the getter produces the date is treated as a
            // malformed value.
            return toDateTime(creation ? docInfo.getCreationDate() : docInfo.getModDate());
        }
        catch (RuntimeException e)
        {
            // The warning names which date failed and carries the exception message; map then
            // builds the metadata without that date.
            warnings.add("文档" + (creation ? "创建" : "修改") + "日期格式非法，已忽略：" + e.getMessage());
            return null;
        }
    }

    /**
     * 将本地日期转换为当日零点本地时间。
     */
    static LocalDateTime toDateTime(LocalDate date)
    {
        // The date is anchored at the start of its day in the system default zone and turned back
        // into local time, so a date becomes that same date at 00:00. A null date stays null.
        return date == null ? null : date.atStartOfDay(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    /**
     * PDF 文档信息的中立抽象。
     */
    public static final class PdfMetadata
    {
        private final String title;
        private final String author;
        private final String subject;
        private final String keywords;
        private final String creator;
        private final String producer;
        private final LocalDateTime creationDate;
        private final LocalDateTime modDate;

        public PdfMetadata(String title,
                           String author,
                           String subject,
                           String keywords,
                           String creator,
                           String producer,
                           LocalDateTime creationDate,
                           LocalDateTime modDate)
        {
            this.title = title;
            this.author = author;
            this.subject = subject;
            this.keywords = keywords;
            this.creator = creator;
            this.producer = producer;
            this.creationDate = creationDate;
            this.modDate = modDate;
        }

        public String getTitle()
        {
            return title;
        }

        public String getAuthor()
        {
            return author;
        }

        public String getSubject()
        {
            return subject;
        }

        public String getKeywords()
        {
            return keywords;
        }

        public String getCreator()
        {
            return creator;
        }

        public String getProducer()
        {
            return producer;
        }

        public LocalDateTime getCreationDate()
        {
            return creationDate;
        }

        public LocalDateTime getModDate()
        {
            return modDate;
        }

        @Override
        public String toString()
        {
            // Prints six of the eight fields; subject and keywords do not appear in this text.
            return "PdfMetadata{"
                    + "title=" + title
                    + ", author=" + author
                    + ", creator=" + creator
                    + ", producer=" + producer
                    + ", creation=" + creationDate
                    + ", mod=" + modDate
                    + '}';
        }
    }
}
