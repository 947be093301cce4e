/*
 * Wraps the collection of composite graphic units in a resource file and lists each unit as a
 * CT_VectorG in document order, building the list again on every call.
 */
package org.zallero.core.basicStructure.res.resources;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicStructure.res.OFDResource;
import org.zallero.core.compositeObj.CT_VectorG;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 矢量图像资源集合 ofd:CompositeGraphicUnits
 */
public class CompositeGraphicUnits extends OFDElement implements OFDResource {

    public CompositeGraphicUnits() {
        super("CompositeGraphicUnits");
    }

    public CompositeGraphicUnits(Element proxy) {
        // Res.getResources uses this to wrap a parsed collection element.
        super(proxy);
    }

    /**
     * @return 全部 ofd:CompositeGraphicUnit；无则为空列表
     */
    public List<CT_VectorG> getCompositeGraphicUnits() {
        return Elems.children(this, "CompositeGraphicUnit", CT_VectorG.class, CT_VectorG::new);
    }
}
