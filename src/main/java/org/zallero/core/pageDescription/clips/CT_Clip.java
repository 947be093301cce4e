/*
 * Wraps a clip element holding Area children. getAreas lists them in document order, and addArea
 * appends the given instance at the end, keeping earlier areas.
 */
package org.zallero.core.pageDescription.clips;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 裁剪 ofd:Clip：若干区域的并集
 */
public class CT_Clip extends OFDElement {

    public CT_Clip() {
        super("Clip");
    }

    public CT_Clip(Element proxy) {
        super(proxy);
    }

    public List<Area> getAreas() {
        return Elems.children(this, "Area", Area.class, Area::new);
    }

    public CT_Clip addArea(Area area) {
        add(area);
        return this;
    }
}
