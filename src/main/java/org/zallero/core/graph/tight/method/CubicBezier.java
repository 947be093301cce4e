/*
 * Cubic Bezier drawing command of an area, with its three points read from the Point1, Point2 and
 * Point3 attributes through ST_Pos. It implements Command, so CT_Area.getCommands returns it
 * directly.
 */
package org.zallero.core.graph.tight.method;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Pos;

/**
 * 三次贝塞尔曲线 ofd:CubicBezier
 */
public class CubicBezier extends OFDElement implements Command {

    public CubicBezier() {
        super("CubicBezier");
    }

    public CubicBezier(Element proxy) {
        super(proxy);
    }

    public ST_Pos getPoint1() {
        return ST_Pos.getInstance(attributeValue("Point1"));
    }

    public ST_Pos getPoint2() {
        return ST_Pos.getInstance(attributeValue("Point2"));
    }

    public ST_Pos getPoint3() {
        return ST_Pos.getInstance(attributeValue("Point3"));
    }
}
