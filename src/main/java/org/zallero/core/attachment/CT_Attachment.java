/*
 * Wraps one attachment entry and reads or writes its file location as a FileLoc child element.
 */
package org.zallero.core.attachment;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.pageDescription.Elems;

/**
 * 附件 ofd:Attachment（Attachments.xml 中的一项）
 */
public class CT_Attachment extends OFDElement {

    public CT_Attachment() {
        super("Attachment");
    }

    public CT_Attachment(Element proxy) {
        super(proxy);
    }

    /**
     * @return 附件文件位置 ofd:FileLoc；无则 null
     */
    public ST_Loc getFileLoc() {
        // Reads back through ST_Loc.getInstance, so surrounding whitespace is trimmed and blank
        // text yields null.
        return ST_Loc.getInstance(elementText("FileLoc"));
    }

    /**
     * @param fileLoc 附件文件位置（包内路径或本机绝对路径）
     * @return this
     */
    public CT_Attachment setFileLoc(ST_Loc fileLoc) {
        // fileLoc must not be null; its getLoc text is written unchanged.
        OFDElement e = new OFDElement("FileLoc");
        e.setText(fileLoc.getLoc());
        Elems.set(this, e);
        return this;
    }
}
