/*
 * Wraps a text object on a page; a new one must be given an object ID, and the Element constructor
 * wraps an existing element.
 */
package org.zallero.core.basicStructure.pageObj.layer.block;

import org.dom4j.Element;
import org.zallero.core.basicStructure.pageObj.layer.PageBlockType;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.text.text.CT_Text;

/**
 * 文字对象 ofd:TextObject
 */
public class TextObject extends CT_Text implements PageBlockType {

    public TextObject(ST_ID id) {
        super("TextObject");
        setObjID(id);
    }

    public TextObject(Element proxy) {
        super(proxy);
    }
}
