/*
 * Wraps a region element whose Area children are read in document order through Elems.children;
 * the list is never null and is empty when there are no areas.
 */
package org.zallero.core.graph.tight;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 区域 ofd:Region：若干 ofd:Area
 */
public class CT_Region extends OFDElement {

    public CT_Region() {
        super("Region");
    }

    public CT_Region(Element proxy) {
        super(proxy);
    }

    public List<CT_Area> getAreas() {
        return Elems.children(this, "Area", CT_Area.class, CT_Area::new);
    }
}
