/*
 * Page block under the element name Content, the body that CT_VectorG.getContent returns.
 */
package org.zallero.core.compositeObj;

import org.dom4j.Element;
import org.zallero.core.basicStructure.pageObj.layer.block.CT_PageBlock;

/**
 * 矢量图形的内容 ofd:Content（页块）
 */
public class Content extends CT_PageBlock {

    public Content() {
        super("Content");
    }

    public Content(Element proxy) {
        super(proxy);
    }
}
