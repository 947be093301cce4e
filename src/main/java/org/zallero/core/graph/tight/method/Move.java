/*
 * Command that moves to a new point in an area, read from Point1; CT_Area.getCommands wraps Move
 * children with it.
 */
package org.zallero.core.graph.tight.method;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Pos;

/**
 * 移动到新起点 ofd:Move
 */
public class Move extends OFDElement implements Command {

    public Move() {
        super("Move");
    }

    public Move(Element proxy) {
        super(proxy);
    }

    public ST_Pos getPoint1() {
        return ST_Pos.getInstance(attributeValue("Point1"));
    }
}
