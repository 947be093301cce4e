/*
 * Common base for graphic units such as paths, reading and writing their shared attributes and the
 * Clips child. The self type T lets every setter return the concrete subtype, so calls chain
 * without casts. Getters named Explicit return null when an attribute is absent or unrecognised,
 * while getVisible substitutes true. setClips uses AFTER_CLIPS to keep Clips ahead of subtype
 * children.
 */
package org.zallero.core.pageDescription;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.clips.Clips;
import org.zallero.core.pageDescription.drawParam.LineCapType;
import org.zallero.core.pageDescription.drawParam.LineJoinType;

/**
 * 图元基类（CT_GraphicUnit）：路径、文字、图像、复合对象共有的属性
 *
 * @param <T> 具体类型，供链式设置
 */
@SuppressWarnings("unchecked")
public abstract class CT_GraphicUnit<T extends CT_GraphicUnit<T>> extends OFDElement {

    /**
     * CT_GraphicUnit 的子元素之后、子类型子元素的本地名（子类型的子元素排在 Actions、Clips 之后）
     */
    protected static final String[] AFTER_CLIPS = {"StrokeColor", "FillColor", "AbbreviatedData",
            "CGTransform", "TextCode", "Border"};

    protected CT_GraphicUnit(String name) {
        super(name);
    }

    protected CT_GraphicUnit(Element proxy) {
        super(proxy);
    }

    public ST_ID getObjID() {
        return ST_ID.getInstance(attributeValue("ID"));
    }

    public T setObjID(ST_ID id) {
        addAttribute("ID", id.toString());
        // The unchecked cast holds as long as each subclass passes itself as T, as CT_Path does
        // with CT_GraphicUnit<CT_Path>.
        return (T) this;
    }

    public ST_Box getBoundary() {
        return ST_Box.getInstance(attributeValue("Boundary"));
    }

    public T setBoundary(ST_Box boundary) {
        addAttribute("Boundary", boundary.toString());
        return (T) this;
    }

    /**
     * @return 图元的 Name 属性
     */
    public String getGraphicName() {
        return attributeValue("Name");
    }

    /**
     * @return Visible 属性，缺省 true
     */
    public Boolean getVisible() {
        Boolean v = STBase.toBoolean(attributeValue("Visible"));
        return v == null ? Boolean.TRUE : v;
    }

    public ST_Array getCTM() {
        return ST_Array.getInstance(attributeValue("CTM"));
    }

    public T setCTM(ST_Array ctm) {
        addAttribute("CTM", ctm.toString());
        return (T) this;
    }

    public ST_RefID getDrawParam() {
        return ST_RefID.getInstance(attributeValue("DrawParam"));
    }

    public Double getLineWidth() {
        return STBase.toDouble(attributeValue("LineWidth"));
    }

    public T setLineWidth(double lineWidth) {
        addAttribute("LineWidth", STBase.fmt(lineWidth));
        return (T) this;
    }

    /**
     * @return Cap 属性；缺少或无法识别时为 null
     */
    public LineCapType getCapExplicit() {
        String v = attributeValue("Cap");
        // An unrecognised Cap value makes LineCapType.getInstance throw IllegalArgumentException,
        // which is caught so callers see null instead of an error; a missing attribute skips
        // parsing.
        try {
            return v == null ? null : LineCapType.getInstance(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return Join 属性；缺少或无法识别时为 null
     */
    public LineJoinType getJoinExplicit() {
        String v = attributeValue("Join");
        // Same handling as getCapExplicit: an absent or unparseable Join value yields null.
        try {
            return v == null ? null : LineJoinType.getInstance(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Double getMiterLimit() {
        return STBase.toDouble(attributeValue("MiterLimit"));
    }

    public ST_Array getDashPattern() {
        return ST_Array.getInstance(attributeValue("DashPattern"));
    }

    /**
     * @return Alpha 属性 0..255；缺少时为 null
     */
    public Integer getAlphaExplicit() {
        return STBase.toInteger(attributeValue("Alpha"));
    }

    public T setAlpha(int alpha) {
        // No range check is done here; the integer is written as given, so values outside 0..255
        // are stored unchanged.
        addAttribute("Alpha", String.valueOf(alpha));
        return (T) this;
    }

    public Clips getClips() {
        return Elems.child(this, "Clips", Clips.class, Clips::new);
    }

    public T setClips(Clips clips) {
        // Replaces any existing Clips and inserts it before the first child named in AFTER_CLIPS,
        // such as StrokeColor or AbbreviatedData, appending when none is present.
        Elems.set(this, clips, AFTER_CLIPS);
        return (T) this;
    }
}
