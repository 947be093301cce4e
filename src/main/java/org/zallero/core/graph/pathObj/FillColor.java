/*
 * Colour created under the element name FillColor, accepted as is wherever a CT_Color is read.
 */
package org.zallero.core.graph.pathObj;

import org.dom4j.Element;
import org.zallero.core.pageDescription.color.color.CT_Color;

/**
 * 填充颜色 ofd:FillColor
 */
public class FillColor extends CT_Color {

    public FillColor() {
        super("FillColor");
    }

    public FillColor(Element proxy) {
        super(proxy);
    }
}
