/*
 * Wraps a page's content and lists its layers in document order; each CT_Layer is a page block, so
 * its objects come from its getPageBlocks.
 */
package org.zallero.core.basicStructure.pageObj;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicStructure.pageObj.layer.CT_Layer;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 页面内容 ofd:Content：若干图层
 */
public class Content extends OFDElement {

    public Content() {
        super("Content");
    }

    public Content(Element proxy) {
        super(proxy);
    }

    public List<CT_Layer> getLayers() {
        return Elems.children(this, "Layer", CT_Layer.class, CT_Layer::new);
    }
}
