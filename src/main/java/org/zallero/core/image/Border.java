/*
 * Wraps an image border element: line width, dash pattern and an optional BorderColor child read
 * as a CT_Color.
 */
package org.zallero.core.image;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.pageDescription.Elems;
import org.zallero.core.pageDescription.color.color.CT_Color;

/**
 * 图像边框 ofd:Border
 */
public class Border extends OFDElement {

    public Border() {
        super("Border");
    }

    public Border(Element proxy) {
        super(proxy);
    }

    /**
     * @return 线宽，毫米；缺少时为 null
     */
    public Double getLineWidthExplicit() {
        // No default is substituted here, so a missing LineWidth stays null and the caller can
        // tell absent from set.
        return STBase.toDouble(attributeValue("LineWidth"));
    }

    public ST_Array getDashPattern() {
        return ST_Array.getInstance(attributeValue("DashPattern"));
    }

    public CT_Color getBorderColor() {
        return Elems.child(this, "BorderColor", CT_Color.class, CT_Color::new);
    }
}
