/*
 * Models a composite graphic unit element: it reads the ID attribute and returns the Content page
 * block child, which Elems.child gives back as a Content, wrapping a plain element when needed.
 */
package org.zallero.core.compositeObj;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.pageDescription.Elems;

/**
 * 矢量图形资源 ofd:CompositeGraphicUnit（CT_VectorG）
 */
public class CT_VectorG extends OFDElement {

    public CT_VectorG() {
        super("CompositeGraphicUnit");
    }

    public CT_VectorG(Element proxy) {
        super(proxy);
    }

    public ST_ID getID() {
        return ST_ID.getInstance(attributeValue("ID"));
    }

    public Content getContent() {
        return Elems.child(this, "Content", Content.class, Content::new);
    }
}
