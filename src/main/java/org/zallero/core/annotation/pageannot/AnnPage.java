/*
 * Typed view of one page entry in the annotation index, linking a page ID to the location of that
 * page's annotation file. Setters return this for chaining.
 */
package org.zallero.core.annotation.pageannot;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.Elems;

/**
 * Annotations.xml 中一页的注释索引 ofd:Page：页对象引用 PageID 与注释文件位置 FileLoc
 */
public class AnnPage extends OFDElement {

    public AnnPage() {
        super("Page");
    }

    public AnnPage(Element proxy) {
        super(proxy);
    }

    /**
     * @return 所属页对象引用；无则 null
     */
    public ST_RefID getPageID() {
        return ST_RefID.getInstance(attributeValue("PageID"));
    }

    /**
     * @param pageID 所属页对象 ID
     * @return this
     */
    public AnnPage setPageID(ST_ID pageID) {
        // addAttribute overwrites any earlier PageID value.
        addAttribute("PageID", pageID.toString());
        return this;
    }

    /**
     * @param fileLoc 页注释文件位置（相对 Annotations.xml 所在目录）
     * @return this
     */
    public AnnPage setFileLoc(ST_Loc fileLoc) {
        // A fresh FileLoc element takes the location text as it is now and goes to Elems.set.
        // Later changes to fileLoc are not reflected.
        OFDElement e = new OFDElement("FileLoc");
        e.setText(fileLoc.getLoc());
        Elems.set(this, e);
        return this;
    }
}
