/*
 * Wraps a radial shading colour cluster: start and end points with their radii, eccentricity,
 * angle, map settings, extend mode and colour segments. Numeric attributes return null when absent
 * instead of standard defaults, so callers must supply those defaults themselves. MapType and
 * Extend fall back to Direct and _0 through their parsers.
 */
package org.zallero.core.pageDescription.color.color;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Pos;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 径向渐变 ofd:RadialShd
 */
public class CT_RadialShd extends OFDElement implements ColorClusterType {

    public CT_RadialShd() {
        super("RadialShd");
    }

    public CT_RadialShd(Element proxy) {
        super(proxy);
    }

    public ST_Pos getStartPoint() {
        return ST_Pos.getInstance(attributeValue("StartPoint"));
    }

    public ST_Pos getEndPoint() {
        return ST_Pos.getInstance(attributeValue("EndPoint"));
    }

    /**
     * @return StartRadius，毫米；缺少时为 null
     */
    public Double getStartRadius() {
        return STBase.toDouble(attributeValue("StartRadius"));
    }

    /**
     * @return EndRadius，毫米；缺少时为 null
     */
    public Double getEndRadius() {
        return STBase.toDouble(attributeValue("EndRadius"));
    }

    /**
     * @return Eccentricity；缺少时为 null（不取标准缺省值 0）
     */
    public Double getEccentricity() {
        return STBase.toDouble(attributeValue("Eccentricity"));
    }

    /**
     * @return Angle，度；缺少时为 null
     */
    public Double getAngle() {
        return STBase.toDouble(attributeValue("Angle"));
    }

    /**
     * @return MapType，缺省 Direct
     */
    public MapType getMapType() {
        // Unrecognised MapType text also yields Direct, not an error.
        return MapType.getInstance(attributeValue("MapType"));
    }

    public Double getMapUnit() {
        return STBase.toDouble(attributeValue("MapUnit"));
    }

    /**
     * @return Extend，缺省 _0
     */
    public Extend getExtend() {
        // Values other than "0" to "3" also yield _0, so a bad Extend is treated as no extension.
        return Extend.getInstance(attributeValue("Extend"));
    }

    public List<Segment> getSegments() {
        return Elems.children(this, "Segment", Segment.class, Segment::new);
    }
}
