/*
 * Wraps an axial shading used as a colour cluster: start and end points, map settings, extend mode
 * and colour segments. MapType and Extend parse leniently and fall back to Direct and _0, while
 * MapUnit stays null when absent.
 */
package org.zallero.core.pageDescription.color.color;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Pos;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 轴向渐变 ofd:AxialShd
 */
public class CT_AxialShd extends OFDElement implements ColorClusterType {

    public CT_AxialShd() {
        super("AxialShd");
    }

    public CT_AxialShd(Element proxy) {
        super(proxy);
    }

    public ST_Pos getStartPoint() {
        return ST_Pos.getInstance(attributeValue("StartPoint"));
    }

    public ST_Pos getEndPoint() {
        return ST_Pos.getInstance(attributeValue("EndPoint"));
    }
    /**
     * @return MapType，缺省 Direct
     */
    public MapType getMapType() {
        return MapType.getInstance(attributeValue("MapType"));
    }

    public Double getMapUnit() {
        return STBase.toDouble(attributeValue("MapUnit"));
    }

    /**
     * @return Extend，缺省 _0
     */
    public Extend getExtend() {
        return Extend.getInstance(attributeValue("Extend"));
    }

    /**
     * The segment list is rebuilt from the children on each call and is never null.
     */
    public List<Segment> getSegments() {
        return Elems.children(this, "Segment", Segment.class, Segment::new);
    }
}
