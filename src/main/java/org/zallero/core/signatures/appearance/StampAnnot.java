/*
 * Reads the appearance attributes of an ofd:StampAnnot: its ID, the page it sits on, its boundary
 * and its clip. Each is parsed by the getInstance of the matching basic type, and the class has no
 * setters.
 */
package org.zallero.core.signatures.appearance;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_RefID;

/**
 * 签章外观 ofd:StampAnnot（Signature.xml）
 */
public class StampAnnot extends OFDElement {

    /**
     * Creates an empty element named StampAnnot, while the proxy constructor below wraps an
     * existing dom4j element instead.
     */
    public StampAnnot() {
        super("StampAnnot");
    }

    public StampAnnot(Element proxy) {
        super(proxy);
    }

    /**
     * @return 签章外观标识 ID；无则 null
     */
    public ST_ID getID() {
        return ST_ID.getInstance(attributeValue("ID"));
    }

    /**
     * @return 所在页对象引用 PageRef；无则 null
     */
    public ST_RefID getPageRef() {
        return ST_RefID.getInstance(attributeValue("PageRef"));
    }

    /**
     * @return 外接矩形 Boundary（页面坐标，毫米）；无则 null
     */
    public ST_Box getBoundary() {
        return ST_Box.getInstance(attributeValue("Boundary"));
    }

    /**
     * @return 裁剪区域 Clip（相对 Boundary，毫米）；无则 null
     */
    public ST_Box getClip() {
        return ST_Box.getInstance(attributeValue("Clip"));
    }
}
