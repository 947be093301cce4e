/*
 * Reads an ofd:DrawParam resource. The Relative reference, line width and dash pattern come from
 * attributes. The fill and stroke colors come from child elements fetched through Elems.child.
 */
package org.zallero.core.pageDescription.drawParam;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.Elems;
import org.zallero.core.pageDescription.color.color.CT_Color;

/**
 * 绘制参数资源 ofd:DrawParam
 */
public class CT_DrawParam extends OFDElement {

    public CT_DrawParam() {
        super("DrawParam");
    }

    public CT_DrawParam(Element proxy) {
        super(proxy);
    }

    public ST_RefID getRelative() {
        return ST_RefID.getInstance(attributeValue("Relative"));
    }

    public Double getLineWidth() {
        return STBase.toDouble(attributeValue("LineWidth"));
    }

    public ST_Array getDashPattern() {
        return ST_Array.getInstance(attributeValue("DashPattern"));
    }

    public CT_Color getFillColor() {
        // Both colors are wrapped as CT_Color; only the child name FillColor or StrokeColor tells
        // them apart.
        return Elems.child(this, "FillColor", CT_Color.class, CT_Color::new);
    }

    public CT_Color getStrokeColor() {
        return Elems.child(this, "StrokeColor", CT_Color.class, CT_Color::new);
    }
}
