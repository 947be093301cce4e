/*
 * Wraps a composite object on a page, a graphic unit that points at a resource through its
 * ResourceID attribute.
 */
package org.zallero.core.basicStructure.pageObj.layer.block;

import org.dom4j.Element;
import org.zallero.core.basicStructure.pageObj.layer.PageBlockType;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.CT_GraphicUnit;

/**
 * 复合对象 ofd:CompositeObject
 */
public class CompositeObject extends CT_GraphicUnit<CompositeObject> implements PageBlockType {

    public CompositeObject() {
        super("CompositeObject");
    }

    public CompositeObject(Element proxy) {
        super(proxy);
    }

    public ST_RefID getResourceID() {
        // The trimmed text is kept as it is; only ST_RefID.getRefId converts it, and that throws
        // if the text is not an integer.
        return ST_RefID.getInstance(attributeValue("ResourceID"));
    }
}
