/*
 * Wraps a document's common data, giving its default page area and the lists of public and
 * document resource file locations, both built by one helper that reads child element text.
 */
package org.zallero.core.basicStructure.doc;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.pageDescription.Elems;

import java.util.ArrayList;
import java.util.List;

/**
 * 文档公共数据 ofd:CommonData
 */
public class CT_CommonData extends OFDElement {

    public CT_CommonData() {
        super("CommonData");
    }

    public CT_CommonData(Element proxy) {
        super(proxy);
    }

    /**
     * @return 文档缺省页面区域 ofd:PageArea；无则 null
     */
    public CT_PageArea getPageArea() {
        return Elems.child(this, "PageArea", CT_PageArea.class, CT_PageArea::new);
    }

    /**
     * @return 全部公共资源文件位置 ofd:PublicRes（相对 Document.xml）；无则为空列表
     */
    public List<ST_Loc> getPublicResList() {
        return locs("PublicRes");
    }

    /**
     * @return 全部文档资源文件位置 ofd:DocumentRes（相对 Document.xml）；无则为空列表
     */
    public List<ST_Loc> getDocumentResList() {
        return locs("DocumentRes");
    }

    /**
     * Collects every child with the given name in document order; blank text becomes a null entry
     * because ST_Loc.getInstance returns null for it, and other text is trimmed.
     */
    private List<ST_Loc> locs(String name) {
        List<ST_Loc> list = new ArrayList<>();
        for (Element e : elements(name)) {
            list.add(ST_Loc.getInstance(e.getText()));
        }
        return list;
    }
}
