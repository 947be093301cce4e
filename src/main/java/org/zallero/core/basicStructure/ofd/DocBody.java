/*
 * Wraps one document entry of the package root, giving its metadata and the location of its
 * document root file.
 */
package org.zallero.core.basicStructure.ofd;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicStructure.ofd.docInfo.CT_DocInfo;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.pageDescription.Elems;

/**
 * 文档入口 ofd:DocBody（OFD.xml）
 */
public class DocBody extends OFDElement {

    public DocBody() {
        super("DocBody");
    }

    public DocBody(Element proxy) {
        super(proxy);
    }

    /**
     * @return 文档元数据 ofd:DocInfo；无则 null
     */
    public CT_DocInfo getDocInfo() {
        return Elems.child(this, "DocInfo", CT_DocInfo.class, CT_DocInfo::new);
    }

    /**
     * @return 文档根节点文件位置 ofd:DocRoot，如 "Doc_0/Document.xml"；无则 null
     */
    public ST_Loc getDocRoot() {
        // The text is not trimmed here, but ST_Loc.getInstance trims it, and blank text gives
        // null.
        return ST_Loc.getInstance(elementText("DocRoot"));
    }
}
