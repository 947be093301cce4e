/*
 * Reads a page's template reference and its ZOrder attribute, which shares the Type enum with
 * layers.
 */
package org.zallero.core.basicStructure.pageObj;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicStructure.pageObj.layer.Type;
import org.zallero.core.basicType.ST_RefID;

/**
 * 页面使用的模板 ofd:Template
 */
public class Template extends OFDElement {

    public Template() {
        super("Template");
    }

    public Template(Element proxy) {
        super(proxy);
    }

    public ST_RefID getTemplateID() {
        return ST_RefID.getInstance(attributeValue("TemplateID"));
    }

    /**
     * @return ZOrder；缺少时为 null
     */
    public Type getZOrder() {
        // Matching ignores case and surrounding spaces, so "background" gives Background, and an
        // unknown value gives null.
        return Type.getInstance(attributeValue("ZOrder"));
    }
}
