/*
 * Typed view of an ofd:GotoA action. It reads only the AttachID attribute, the value matched
 * against PdfAttachment ids.
 */
package org.zallero.core.action.actionType;

import org.dom4j.Element;
import org.zallero.core.OFDElement;

/**
 * 跳转附件动作 ofd:GotoA
 */
public class GotoA extends OFDElement implements OFDAction {

    public GotoA() {
        super("GotoA");
    }

    public GotoA(Element proxy) {
        super(proxy);
    }

    /**
     * @return 附件标识 AttachID；无则 null
     */
    public String getAttachID() {
        return attributeValue("AttachID");
    }
}
