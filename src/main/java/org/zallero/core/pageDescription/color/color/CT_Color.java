/*
 * Wraps a colour element under any of its names, including Color, FillColor and StrokeColor. It
 * reads the Value, Index, ColorSpace and Alpha attributes and at most one colour cluster child.
 * getColorByType finds that child and setColor replaces it, so a plain colour has none and a
 * shaded colour has exactly one after setColor.
 */
package org.zallero.core.pageDescription.color.color;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.color.pattern.CT_Pattern;

/**
 * 颜色（CT_Color：ofd:Color、ofd:FillColor、ofd:StrokeColor 等）
 */
public class CT_Color extends OFDElement {

    public CT_Color() {
        super("Color");
    }

    public CT_Color(Element proxy) {
        super(proxy);
    }

    protected CT_Color(String name) {
        super(name);
    }

    public ST_Array getValue() {
        return ST_Array.getInstance(attributeValue("Value"));
    }

    public CT_Color setValue(ST_Array value) {
        addAttribute("Value", value.toString());
        return this;
    }

    /**
     * @return 调色板序号（从 0 开始）
     */
    public Integer getIndex() {
        return STBase.toInteger(attributeValue("Index"));
    }

    public ST_RefID getColorSpace() {
        return ST_RefID.getInstance(attributeValue("ColorSpace"));
    }

    /**
     * @return Alpha 0..255，缺省 255
     */
    public Integer getAlpha() {
        Integer a = getAlphaExplicit();
        // A missing Alpha means fully opaque, so 255 is substituted; getAlphaExplicit keeps the
        // null.
        return a == null ? 255 : a;
    }

    /**
     * @return Alpha 0..255；缺少时为 null
     */
    public Integer getAlphaExplicit() {
        return STBase.toInteger(attributeValue("Alpha"));
    }

    /**
     * @return 颜色族子元素：ofd:Pattern、ofd:AxialShd、ofd:RadialShd；普通颜色为 null
     */
    public ColorClusterType getColorByType() {
        for (Element e : elements()) {
            // An already typed cluster child is returned as itself. Otherwise the first child
            // named Pattern, AxialShd or RadialShd is wrapped, and other children are passed over.
            if (e instanceof ColorClusterType) {
                return (ColorClusterType) e;
            }
            switch (e.getName()) {
                case "Pattern":
                    return new CT_Pattern(e);
                case "AxialShd":
                    return new CT_AxialShd(e);
                case "RadialShd":
                    return new CT_RadialShd(e);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * 设置颜色族子元素（加入实例本身）
     *
     * @param cluster 颜色族
     * @return this
     */
    public CT_Color setColor(ColorClusterType cluster) {
        // Old clusters of all three kinds are removed first, then the instance itself is appended,
        // which requires it to be an Element.
        removeOFDElemByNames("Pattern", "AxialShd", "RadialShd");
        add((Element) cluster);
        return this;
    }
}
