/*
 * Typed view of an ofd:Goto action. getTarget walks direct children in document order and returns
 * the first that is already an OFDGotoTarget or is named Dest or Bookmark. Plain elements are
 * wrapped as copies, so changes to a wrapped target do not reach this element.
 */
package org.zallero.core.action.actionType.actionGoto;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.action.actionType.OFDAction;

/**
 * 文档内跳转动作 ofd:Goto
 */
public class Goto extends OFDElement implements OFDAction {

    public Goto() {
        super("Goto");
    }

    public Goto(Element proxy) {
        super(proxy);
    }

    /**
     * @return 跳转目标：ofd:Dest → {@link CT_Dest}，ofd:Bookmark → {@link Bookmark}；都没有时为 null
     */
    public OFDGotoTarget getTarget() {
        for (Element e : elements()) {
            if (e instanceof OFDGotoTarget) {
                return (OFDGotoTarget) e;
            }
            if ("Dest".equals(e.getName())) {
                return new CT_Dest(e);
            }
            if ("Bookmark".equals(e.getName())) {
                return new Bookmark(e);
            }
        }
        return null;
    }
}
