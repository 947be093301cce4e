/*
 * Straight-line command of an area whose single point comes from the Point1 attribute;
 * CT_Area.getCommands wraps Line children with it.
 */
package org.zallero.core.graph.tight.method;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Pos;

/**
 * 直线到 ofd:Line
 */
public class Line extends OFDElement implements Command {

    public Line() {
        super("Line");
    }

    public Line(Element proxy) {
        super(proxy);
    }

    public ST_Pos getPoint1() {
        return ST_Pos.getInstance(attributeValue("Point1"));
    }
}
