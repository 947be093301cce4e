/*
 * Wraps one area of a region: a Start position and an ordered list of drawing commands taken from
 * its children. getCommands rebuilds the list on every call, so changes to the element show up the
 * next time it is read.
 */
package org.zallero.core.graph.tight;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Pos;
import org.zallero.core.graph.tight.method.Command;
import org.zallero.core.graph.tight.method.CubicBezier;
import org.zallero.core.graph.tight.method.Line;
import org.zallero.core.graph.tight.method.Move;
import org.zallero.core.graph.tight.method.QuadraticBezier;

import java.util.ArrayList;
import java.util.List;

/**
 * 区域中的一块 ofd:Area：起点与绘制命令
 */
public class CT_Area extends OFDElement {

    public CT_Area() {
        super("Area");
    }

    public CT_Area(Element proxy) {
        super(proxy);
    }

    public ST_Pos getStart() {
        return ST_Pos.getInstance(attributeValue("Start"));
    }

    /**
     * @return 绘制命令（Move、Line、QuadraticBezier、CubicBezier），其他子元素略过；从不为 null
     */
    public List<Command> getCommands() {
        List<Command> res = new ArrayList<>();
        // Children are visited in document order, which is the drawing order of the commands.
        for (Element e : elements()) {
            // A child that already implements Command is returned as the same object. Otherwise a
            // wrapper is chosen by element name, and unknown names are skipped.
            if (e instanceof Command) {
                res.add((Command) e);
                continue;
            }
            switch (e.getName()) {
                case "Move":
                    res.add(new Move(e));
                    break;
                case "Line":
                    res.add(new Line(e));
                    break;
                case "QuadraticBezier":
                    res.add(new QuadraticBezier(e));
                    break;
                case "CubicBezier":
                    res.add(new CubicBezier(e));
                    break;
                default:
                    break;
            }
        }
        return res;
    }
}
