/*
 * Turns OFD attachment entries into PdfAttachment descriptors in input order, adding a readable
 * warning whenever an entry is dropped or loses a date. For each entry, map reads the ID, the
 * trimmed FileLoc, and a display name taken from Name or from the path's last segment, then calls
 * the static helpers mimeType and date. date appends to the same warnings list. The referenced
 * file is never opened; its path is passed through as text.
 */
package org.zallero.converter.pdf.structure;

import java.net.URLConnection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.zallero.core.attachment.CT_Attachment;
import org.zallero.core.basicType.ST_Loc;

/**
 * OFD 附件（Attachments.xml 的 {@code CT_Attachment}）到 PDF 嵌入文件描述的纯映射组件。
 *
 * <p>空条目与缺少 FileLoc 的条目被丢弃并告警；无法解析的日期置空并告警。</p>
 */
public final class AttachmentMapper implements StructureMapper
{
    @Override
    public String getName()
    {
        return "AttachmentMapper";
    }

    /**
     * 映射附件列表，按输入顺序每个可用附件产出一项。
     *
     * @param attachments OFD 附件，允许 {@code null}
     * @return 映射结果
     */
    public Result<PdfAttachment> map(List<CT_Attachment> attachments)
    {
        if (attachments == null || attachments.isEmpty())
        {
            // Null or empty input returns at once, so no warnings are produced.
            return Result.empty();
        }
        List<PdfAttachment> items = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i++)
        {
            CT_Attachment attachment = attachments.get(i);
            if (attachment == null)
            {
                // Positions are 1-based, so the first element is reported as number 1.
                warnings.add("第 " + (i + 1) + " 个附件为空，已跳过");
                continue;
            }
            String id = attachment.attributeValue("ID");
            ST_Loc loc = attachment.getFileLoc();
            // Trimming means a FileLoc of only whitespace counts as missing.
            String path = loc == null ? null : loc.getLoc().trim();
            if (path == null || path.isEmpty())
            {
                warnings.add("附件缺少 FileLoc，已跳过：ID=" + id);
                continue;
            }
            // 显示名取 Name 属性，缺省时取 FileLoc 的最后一段
            String fileName = attachment.attributeValue("Name");
            if (fileName == null || fileName.trim().isEmpty())
            {
                // For example, "Res/docs/a.pdf" gives "a.pdf".
                fileName = lastSegment(path);
            }
            // Only a path ending in a separator, such as "Res/docs/", can leave the name empty,
            // because a Name that passed the check above is non-empty.
            if (fileName.isEmpty())
            {
                warnings.add("附件无法确定文件名，已跳过：ID=" + id + "，FileLoc=" + path);
                continue;
            }
            String mime = mimeType(attachment.attributeValue("Format"), fileName, path);
            // A bad date adds its own warning but keeps the attachment, with that date null.
            LocalDateTime creation = date(attachment, "CreationDate", fileName, warnings);
            LocalDateTime mod = date(attachment, "ModDate", fileName, warnings);
            items.add(new PdfAttachment(id, fileName, path, mime, creation, mod));
        }
        // Warnings may be present even when items is empty, for instance when every entry lacked a
        // FileLoc.
        return new Result<>(items, warnings);
    }

    /** 路径最后一段（兼容 / 与 \ 分隔）。 */
    private static String lastSegment(String path)
    {
        // Whichever separator comes last wins, so "a\\b/c.txt" gives "c.txt". With no separator,
        // cut is -1 and the whole trimmed path is returned.
        int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(cut + 1).trim();
    }

    /**
     * MIME 类型：Format 属性本身是 MIME（含 /）时直接采用，否则按 Format 当扩展名查，
     * 再按文件名、路径的扩展名查；都查不到为 {@code null}。
     */
    private static String mimeType(String format, String fileName, String path)
    {
        if (format != null && !format.trim().isEmpty())
        {
            String f = format.trim();
            if (f.contains("/"))
            {
                return f;
            }
            // A bare extension such as "PDF" is lowercased and looked up as "x.pdf" in the JDK
            // file-name table.
            String byFormat = URLConnection.guessContentTypeFromName("x." + f.toLowerCase());
            if (byFormat != null)
            {
                return byFormat;
            }
        }
        String byName = URLConnection.guessContentTypeFromName(fileName.toLowerCase());
        // Lowercasing lets "A.PDF" match like "a.pdf". If no candidate has a known extension, the
        // result is null.
        return byName != null ? byName : URLConnection.guessContentTypeFromName(path.toLowerCase());
    }

    /**
     * 读取日期属性（xs:date 或 xs:dateTime）。带时区的时间换算到系统时区；
     * 缺省为 {@code null}，格式非法时告警并置 {@code null}。
     */
    private static LocalDateTime date(CT_Attachment attachment, String name, String fileName,
                                      List<String> warnings)
    {
        String text = attachment.attributeValue(name);
        if (text == null || text.trim().isEmpty())
        {
            return null;
        }
        String t = text.trim();
        try
        {
            // No 'T' means a plain xs:date, which is taken as midnight of that day.
            if (t.indexOf('T') < 0)
            {
                return LocalDate.parse(t).atStartOfDay();
            }
            // Only a trailing Z or a ±hh:mm suffix counts as an offset. Any other offset form
            // reaches LocalDateTime.parse, throws there, and ends in the warning below.
            if (t.endsWith("Z") || t.matches(".*[+-]\\d{2}:\\d{2}$"))
            {
                // The instant is kept and the wall-clock time is shifted to the JVM default zone,
                // so the result depends on the machine.
                return OffsetDateTime.parse(t).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            }
            return LocalDateTime.parse(t);
        }
        catch (DateTimeParseException e)
        {
            warnings.add("附件 " + fileName + " 的 " + name + " 日期格式非法，已忽略：" + t);
            return null;
        }
    }

    /**
     * PDF 嵌入文件的中立描述（只读）。
     */
    public static final class PdfAttachment
    {
        private final String id;
        private final String fileName;
        private final String filePath;
        private final String mimeType;
        private final LocalDateTime creationDate;
        private final LocalDateTime modDate;

        /**
         * Package-private, so instances come only from map. fileName and filePath are never empty
         * there, while id, mimeType and the dates may be null.
         */
        PdfAttachment(String id, String fileName, String filePath, String mimeType,
                      LocalDateTime creationDate, LocalDateTime modDate)
        {
            this.id = id;
            this.fileName = fileName;
            this.filePath = filePath;
            this.mimeType = mimeType;
            this.creationDate = creationDate;
            this.modDate = modDate;
        }

        /** 附件 ID，GotoA 动作按它引用附件。 */
        public String getId()
        {
            return id;
        }

        /** 显示文件名：Name 属性，缺省时为 FileLoc 的最后一段。 */
        public String getFileName()
        {
            return fileName;
        }

        /** 附件文件的路径（FileLoc 文本）。 */
        public String getFilePath()
        {
            return filePath;
        }

        /** MIME 类型；未知时为 {@code null}。 */
        public String getMimeType()
        {
            return mimeType;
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
            return "PdfAttachment{" + fileName + ", " + filePath + ", " + mimeType + "}";
        }
    }
}
