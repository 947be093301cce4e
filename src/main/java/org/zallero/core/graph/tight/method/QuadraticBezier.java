/*
 * Quadratic Bezier command of an area with two points read from the Point1 and Point2 attributes;
 * being a Command, CT_Area.getCommands wraps QuadraticBezier children with it.
 */
package org.zallero.core.graph.tight.method;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Pos;

/**
 * 二次贝塞尔曲线 ofd:QuadraticBezier
 */
public class QuadraticBezier extends OFDElement implements Command {

    public QuadraticBezier() {
        super("QuadraticBezier");
    }

    public QuadraticBezier(Element proxy) {
        super(proxy);
    }

    public ST_Pos getPoint1() {
        return ST_Pos.getInstance(attributeValue("Point1"));
    }

    public ST_Pos getPoint2() {
        return ST_Pos.getInstance(attributeValue("Point2"));
    }
}
