/*
 * Typed view of an ofd:URI action. It returns the URI attribute exactly as stored, with no
 * trimming or validation.
 */
package org.zallero.core.action.actionType;

import org.dom4j.Element;
import org.zallero.core.OFDElement;

/**
 * URI 链接动作 ofd:URI
 */
public class URI extends OFDElement implements OFDAction {

    public URI() {
        super("URI");
    }

    public URI(Element proxy) {
        super(proxy);
    }

    /**
     * @return 目标地址 URI 属性；无则 null
     */
    public String getURI() {
        return attributeValue("URI");
    }
}
