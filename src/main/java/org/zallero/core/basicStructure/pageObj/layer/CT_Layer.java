/*
 * Wraps a layer, which is a page block under another element name, and adds its Type and DrawParam
 * attributes.
 */
package org.zallero.core.basicStructure.pageObj.layer;

import org.dom4j.Element;
import org.zallero.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.zallero.core.basicType.ST_RefID;

/**
 * 图层 ofd:Layer
 */
public class CT_Layer extends CT_PageBlock {

    public CT_Layer() {
        // The protected CT_PageBlock constructor is used so that the element is named Layer rather
        // than PageBlock.
        super("Layer");
    }

    public CT_Layer(Element proxy) {
        super(proxy);
    }

    /**
     * @return 类型；缺少时为 null
     */
    public Type getType() {
        return Type.getInstance(attributeValue("Type"));
    }

    public ST_RefID getDrawParam() {
        return ST_RefID.getInstance(attributeValue("DrawParam"));
    }
}
