/*
 * Wraps a path object on a page; a new one is always given an object ID, while the Element
 * constructor wraps an existing element.
 */
package org.zallero.core.basicStructure.pageObj.layer.block;

import org.dom4j.Element;
import org.zallero.core.basicStructure.pageObj.layer.PageBlockType;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.graph.pathObj.CT_Path;

/**
 * 路径对象 ofd:PathObject
 */
public class PathObject extends CT_Path implements PageBlockType {

    public PathObject(ST_ID id) {
        super("PathObject");
        setObjID(id);
    }

    public PathObject(Element proxy) {
        super(proxy);
    }
}
