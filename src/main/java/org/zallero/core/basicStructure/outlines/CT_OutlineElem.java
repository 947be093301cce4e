/*
 * Wraps one outline node. Its title and expanded flag come from attributes, its actions come from
 * a child element, and its child nodes are returned as more CT_OutlineElem objects, so a caller
 * walks the tree by recursing through getOutlineElems.
 */
package org.zallero.core.basicStructure.outlines;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.action.Actions;
import org.zallero.core.basicType.STBase;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 大纲节点 ofd:OutlineElem
 */
public class CT_OutlineElem extends OFDElement {

    public CT_OutlineElem() {
        super("OutlineElem");
    }

    public CT_OutlineElem(Element proxy) {
        super(proxy);
    }

    /**
     * @return 节点标题 Title；无则 null
     */
    public String getTitle() {
        return attributeValue("Title");
    }

    /**
     * @return 是否展开 Expanded；未声明时为 null（不套用标准缺省值）
     */
    public Boolean getExpanded() {
        // STBase.toBoolean reads "true" in any case, or "1", as true, and any other non-blank
        // text, such as "yes", as false.
        return STBase.toBoolean(attributeValue("Expanded"));
    }

    /**
     * @return 节点动作 ofd:Actions；无则 null
     */
    public Actions getActions() {
        return Elems.child(this, "Actions", Actions.class, Actions::new);
    }

    /**
     * @return 子节点；无则为空列表
     */
    public List<CT_OutlineElem> getOutlineElems() {
        return Elems.children(this, "OutlineElem", CT_OutlineElem.class, CT_OutlineElem::new);
    }
}
