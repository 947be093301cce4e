/*
 * Wraps the outline root and returns its top-level nodes. Deeper levels are reached through each
 * node's own getOutlineElems, and the list is rebuilt on every call.
 */
package org.zallero.core.basicStructure.outlines;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 文档大纲 ofd:Outlines
 */
public class Outlines extends OFDElement {

    public Outlines() {
        super("Outlines");
    }

    public Outlines(Element proxy) {
        super(proxy);
    }

    /**
     * @return 顶层大纲节点；无则为空列表
     */
    public List<CT_OutlineElem> getOutlineElems() {
        return Elems.children(this, "OutlineElem", CT_OutlineElem.class, CT_OutlineElem::new);
    }
}
