/*
 * Annotation appearance: a page block that also carries a Boundary rectangle in millimetres. The
 * ST_Box constructor stores boundary.toString() as the attribute, and getBoundary parses it back
 * through ST_Box.getInstance, giving null when it is absent.
 */
package org.zallero.core.annotation.pageannot;

import org.dom4j.Element;
import org.zallero.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.zallero.core.basicType.ST_Box;

/**
 * 注释外观 ofd:Appearance：带外接矩形 Boundary 的页块
 */
public class Appearance extends CT_PageBlock {

    public Appearance() {
        super("Appearance");
    }

    /**
     * @param boundary 外观在页面中的外接矩形（毫米）
     */
    public Appearance(ST_Box boundary) {
        super("Appearance");
        addAttribute("Boundary", boundary.toString());
    }

    public Appearance(Element proxy) {
        super(proxy);
    }

    /**
     * @return 外接矩形 Boundary（页面坐标，毫米）；无则 null
     */
    public ST_Box getBoundary() {
        return ST_Box.getInstance(attributeValue("Boundary"));
    }
}
