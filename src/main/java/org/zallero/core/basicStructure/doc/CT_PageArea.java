/*
 * Reads the physical and application boxes of a page area, parsing each trimmed child text as an
 * ST_Box.
 */
package org.zallero.core.basicStructure.doc;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Box;

/**
 * 页面区域 ofd:PageArea（单位毫米）
 */
public class CT_PageArea extends OFDElement {

    public CT_PageArea() {
        super("PageArea");
    }

    public CT_PageArea(Element proxy) {
        super(proxy);
    }

    /**
     * @return 物理区域 ofd:PhysicalBox；无则 null
     */
    public ST_Box getPhysicalBox() {
        // For example, text "0 0 210 297" gives x 0, y 0, width 210 and height 297.
        return ST_Box.getInstance(elementTextTrim("PhysicalBox"));
    }

    /**
     * @return 显示区域 ofd:ApplicationBox；无则 null
     */
    public ST_Box getApplicationBox() {
        return ST_Box.getInstance(elementTextTrim("ApplicationBox"));
    }
}
