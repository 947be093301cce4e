/*
 * Wraps one clip area: its CTM and DrawParam attributes and one geometry child that is either a
 * path or a text object. getClipObj reads the first such child. setClipObj replaces it, renaming
 * the passed element to match its kind.
 */
package org.zallero.core.pageDescription.clips;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.graph.pathObj.CT_Path;
import org.zallero.core.pageDescription.Elems;
import org.zallero.core.text.text.CT_Text;

/**
 * 裁剪区域 ofd:Area
 */
public class Area extends OFDElement {

    public Area() {
        super("Area");
    }

    public Area(Element proxy) {
        super(proxy);
    }

    /**
     * @return 几何子元素：ofd:Path 为 CT_Path，ofd:Text 为 CT_Text；没有时为 null
     */
    public ClipAble getClipObj() {
        // The first child that is already ClipAble, or is named Path or Text, wins; later geometry
        // children are ignored.
        for (Element e : elements()) {
            if (e instanceof ClipAble) {
                return (ClipAble) e;
            }
            if ("Path".equals(e.getName())) {
                return new CT_Path(e);
            }
            if ("Text".equals(e.getName())) {
                return new CT_Text(e);
            }
        }
        return null;
    }

    /**
     * 设置几何子元素（CT_Path 存为 ofd:Path，CT_Text 存为 ofd:Text）
     *
     * @param clipObj 几何对象
     * @return this
     */
    public Area setClipObj(ClipAble clipObj) {
        removeOFDElemByNames("Path", "Text");
        // The argument has to be an Element as well, or this cast throws ClassCastException. It is
        // then renamed and appended after the other children.
        Element e = (Element) clipObj;
        Elems.rename(e, clipObj instanceof CT_Path ? "Path" : "Text");
        add(e);
        return this;
    }

    public ST_Array getCTM() {
        return ST_Array.getInstance(attributeValue("CTM"));
    }

    public ST_RefID getDrawParam() {
        return ST_RefID.getInstance(attributeValue("DrawParam"));
    }
}
