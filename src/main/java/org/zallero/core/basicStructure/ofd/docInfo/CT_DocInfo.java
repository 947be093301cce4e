/*
 * Reads document metadata: title, author, subject, creator and creator version come back as raw
 * child text, and keywords as the untouched element. The creation and modification dates are
 * parsed into LocalDate by one shared helper.
 */
package org.zallero.core.basicStructure.ofd.docInfo;

import org.dom4j.Element;
import org.zallero.core.OFDElement;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 文档元数据 ofd:DocInfo
 */
public class CT_DocInfo extends OFDElement {

    public CT_DocInfo() {
        super("DocInfo");
    }

    public CT_DocInfo(Element proxy) {
        super(proxy);
    }

    /**
     * @return 标题 ofd:Title（方法名沿用调用方写法）；无则 null
     */
    public String getTile() {
        // Text is returned untrimmed, and an absent Title gives null.
        return elementText("Title");
    }

    public String getAuthor() {
        return elementText("Author");
    }

    public String getSubject() {
        return elementText("Subject");
    }

    /**
     * @return 关键词集合 ofd:Keywords 元素本身（子元素为 ofd:Keyword）；无则 null
     */
    public OFDElement getKeywords() {
        return getOFDElement("Keywords");
    }

    public String getCreator() {
        return elementText("Creator");
    }

    public String getCreatorVersion() {
        return elementText("CreatorVersion");
    }

    /**
     * @return 创建日期 ofd:CreationDate；无则 null
     * @throws java.time.format.DateTimeParseException 不是 xs:date 格式（如 2020-01-31）
     */
    public LocalDate getCreationDate() {
        return date("CreationDate");
    }

    /**
     * @return 最近修改日期 ofd:ModDate；无则 null
     * @throws java.time.format.DateTimeParseException 不是 xs:date 格式
     */
    public LocalDate getModDate() {
        return date("ModDate");
    }

    /**
     * xs:date 文本（可带时区，如 2020-01-31+08:00）转为日期
     */
    private LocalDate date(String name) {
        // Trimming first lets padded text such as " 2020-01-31 " parse.
        String text = elementTextTrim(name);
        // ISO_DATE accepts an optional offset, but LocalDate keeps only the date, so
        // "2020-01-31+08:00" becomes 2020-01-31; text that carries a time part throws.
        return text == null ? null : LocalDate.parse(text, DateTimeFormatter.ISO_DATE);
    }
}
