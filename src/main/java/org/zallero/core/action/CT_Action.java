/*
 * Typed view of one ofd:Action. getAction scans direct children in document order and returns the
 * first one that is already an OFDAction or has the name of one of the five known kinds. Plain
 * elements are wrapped in the matching class. getRegion returns the optional hot area through
 * Elems.child.
 */
package org.zallero.core.action;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.action.actionType.GotoA;
import org.zallero.core.action.actionType.OFDAction;
import org.zallero.core.action.actionType.Sound;
import org.zallero.core.action.actionType.URI;
import org.zallero.core.action.actionType.actionGoto.Goto;
import org.zallero.core.action.actionType.actionMovie.Movie;
import org.zallero.core.graph.tight.CT_Region;
import org.zallero.core.pageDescription.Elems;

/**
 * 动作 ofd:Action：触发事件、可选的热区与一个具体动作
 */
public class CT_Action extends OFDElement {

    public CT_Action() {
        super("Action");
    }

    public CT_Action(Element proxy) {
        super(proxy);
    }

    /**
     * @return 具体动作（Goto / URI / GotoA / Sound / Movie）；没有或类型未知时为 null
     */
    public OFDAction getAction() {
        for (Element e : elements()) {
            if (e instanceof OFDAction) {
                // A child already of an action type is returned live, without the copy that the
                // constructors below make.
                return (OFDAction) e;
            }
            switch (e.getName()) {
                case "Goto":
                    // A wrapped action is a copy of the child, so changes to it stay off this
                    // element.
                    return new Goto(e);
                case "URI":
                    return new URI(e);
                case "GotoA":
                    return new GotoA(e);
                case "Sound":
                    return new Sound(e);
                case "Movie":
                    return new Movie(e);
                default:
                    // Other children are passed over and the scan goes on; if nothing matches, the
                    // result is null.
                    break;
            }
        }
        return null;
    }

    /**
     * @return 动作热区 ofd:Region；无则 null
     */
    public CT_Region getRegion() {
        return Elems.child(this, "Region", CT_Region.class, CT_Region::new);
    }
}
