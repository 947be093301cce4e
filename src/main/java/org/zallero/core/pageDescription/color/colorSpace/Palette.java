/*
 * Wraps a palette whose CV children form the colour table. getCVs lists them in document order, so
 * list position i matches colour index i.
 */
package org.zallero.core.pageDescription.color.colorSpace;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 调色板 ofd:Palette
 */
public class Palette extends OFDElement {

    public Palette() {
        super("Palette");
    }

    public Palette(Element proxy) {
        super(proxy);
    }

    /**
     * @return 颜色列表，序号从 0 开始
     */
    public List<CV> getCVs() {
        return Elems.children(this, "CV", CV.class, CV::new);
    }
}
