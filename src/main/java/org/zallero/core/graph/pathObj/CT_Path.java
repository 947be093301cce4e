/*
 * Wraps a path graphic unit: the stroke, fill and fill-rule attributes with their defaults, plus
 * the fill colour, stroke colour and path data children. Setters return this for chaining. Child
 * setters go through Elems, so an older child of the same name is replaced rather than duplicated.
 */
package org.zallero.core.graph.pathObj;

import org.dom4j.Element;
import org.zallero.core.basicType.STBase;
import org.zallero.core.pageDescription.CT_GraphicUnit;
import org.zallero.core.pageDescription.Elems;
import org.zallero.core.pageDescription.clips.ClipAble;
import org.zallero.core.pageDescription.color.color.CT_Color;

/**
 * 路径 ofd:Path（CT_Path）
 */
public class CT_Path extends CT_GraphicUnit<CT_Path> implements ClipAble {

    public CT_Path() {
        super("Path");
    }

    public CT_Path(Element proxy) {
        super(proxy);
    }

    protected CT_Path(String name) {
        super(name);
    }

    public AbbreviatedData getAbbreviatedDataEle() {
        return Elems.child(this, "AbbreviatedData", AbbreviatedData.class, AbbreviatedData::new);
    }

    /**
     * No position names are passed, so any old AbbreviatedData is removed and the new one is
     * appended after all existing children.
     */
    public CT_Path setAbbreviatedData(AbbreviatedData data) {
        Elems.set(this, data);
        return this;
    }

    /**
     * @return Stroke 属性，缺省 true
     */
    public Boolean getStroke() {
        Boolean v = STBase.toBoolean(attributeValue("Stroke"));
        return v == null ? Boolean.TRUE : v;
    }

    public CT_Path setStroke(boolean stroke) {
        addAttribute("Stroke", String.valueOf(stroke));
        return this;
    }

    /**
     * @return Fill 属性，缺省 false
     */
    public Boolean getFill() {
        Boolean v = STBase.toBoolean(attributeValue("Fill"));
        return v == null ? Boolean.FALSE : v;
    }

    public CT_Path setFill(boolean fill) {
        addAttribute("Fill", String.valueOf(fill));
        return this;
    }

    /**
     * @return Rule 属性，缺省 NonZero
     */
    public Rule getRule() {
        return Rule.getInstance(attributeValue("Rule"));
    }

    public CT_Color getFillColor() {
        return Elems.child(this, "FillColor", CT_Color.class, CT_Color::new);
    }

    /**
     * 设置填充颜色，传入的元素本身以 ofd:FillColor 之名加入
     *
     * @param color 颜色
     * @return this
     */
    public CT_Path setFillColor(CT_Color color) {
        // The caller's element itself is renamed to FillColor in the OFD namespace, so the passed
        // CT_Color is changed and moved into this path.
        Elems.rename(color, "FillColor");
        // Removes any existing FillColor and inserts the new one just before the first
        // AbbreviatedData child, or appends it if there is none.
        Elems.set(this, color, "AbbreviatedData");
        return this;
    }

    public CT_Color getStrokeColor() {
        return Elems.child(this, "StrokeColor", CT_Color.class, CT_Color::new);
    }
}
