/*
 * Container of ofd:Action children. getActions returns them typed as CT_Action, in document order,
 * by passing that class and CT_Action::new to Elems.children.
 */
package org.zallero.core.action;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 动作序列 ofd:Actions
 */
public class Actions extends OFDElement {

    public Actions() {
        super("Actions");
    }

    public Actions(Element proxy) {
        super(proxy);
    }

    /**
     * @return 全部 ofd:Action，按文档顺序；无则为空列表
     */
    public List<CT_Action> getActions() {
        return Elems.children(this, "Action", CT_Action.class, CT_Action::new);
    }
}
