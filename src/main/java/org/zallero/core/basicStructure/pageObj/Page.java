/*
 * Wraps a page file root and returns its own area, the templates it uses and its content; each
 * getter looks the child up again on every call.
 */
package org.zallero.core.basicStructure.pageObj;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicStructure.doc.CT_PageArea;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 页面 ofd:Page（Content.xml 的根元素）
 */
public class Page extends OFDElement {

    public Page() {
        super("Page");
    }

    public Page(Element proxy) {
        super(proxy);
    }

    /**
     * @return 页面自身的区域 ofd:Area；缺少时为 null
     */
    public CT_PageArea getArea() {
        // The area is read as a CT_PageArea, so its boxes parse the same way as the document's
        // default page area.
        return Elems.child(this, "Area", CT_PageArea.class, CT_PageArea::new);
    }

    public List<Template> getTemplates() {
        return Elems.children(this, "Template", Template.class, Template::new);
    }

    public Content getContent() {
        return Elems.child(this, "Content", Content.class, Content::new);
    }
}
