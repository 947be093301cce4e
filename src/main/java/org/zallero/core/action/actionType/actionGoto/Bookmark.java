/*
 * Typed view of an ofd:Bookmark jump target. getBookmarkName returns the Name attribute untrimmed.
 * As an OFDGotoTarget it can be returned by Goto.getTarget.
 */
package org.zallero.core.action.actionType.actionGoto;

import org.dom4j.Element;
import org.zallero.core.OFDElement;

/**
 * 跳转目标书签 ofd:Bookmark
 */
public class Bookmark extends OFDElement implements OFDGotoTarget {

    public Bookmark() {
        super("Bookmark");
    }

    public Bookmark(Element proxy) {
        super(proxy);
    }

    /**
     * @return 书签名称 Name 属性；无则 null
     */
    public String getBookmarkName() {
        return attributeValue("Name");
    }
}
