package org.zallero.core.pageDescription.color.pattern;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.pageDescription.Elems;
import org.zallero.core.pageDescription.color.color.ColorClusterType;

/**
 * 底纹 ofd:Pattern
 */
public class CT_Pattern extends OFDElement implements ColorClusterType {

    public CT_Pattern() {
        super("Pattern");
    }

    public CT_Pattern(Element proxy) {
        super(proxy);
    }

    public Double getWidth() {
        return STBase.toDouble(attributeValue("Width"));
    }

    public CT_Pattern setWidth(double width) {
        addAttribute("Width", STBase.fmt(width));
        return this;
    }

    public Double getHeight() {
        return STBase.toDouble(attributeValue("Height"));
    }

    public CT_Pattern setHeight(double height) {
        addAttribute("Height", STBase.fmt(height));
        return this;
    }

    public Double getXStep() {
        return STBase.toDouble(attributeValue("XStep"));
    }

    public CT_Pattern setXStep(double xStep) {
        addAttribute("XStep", STBase.fmt(xStep));
        return this;
    }

    public Double getYStep() {
        return STBase.toDouble(attributeValue("YStep"));
    }

    public CT_Pattern setYStep(double yStep) {
        addAttribute("YStep", STBase.fmt(yStep));
        return this;
    }

    /**
     * @return 翻转方式，缺省 Normal
     */
    public ReflectMethod getReflectMethod() {
        return ReflectMethod.getInstance(attributeValue("ReflectMethod"));
    }

    /**
     * @return 参照，缺省 Object
     */
    public RelativeTo getRelativeTo() {
        return RelativeTo.getInstance(attributeValue("RelativeTo"));
    }

    public ST_Array getCTM() {
        return ST_Array.getInstance(attributeValue("CTM"));
    }

    /**
     * The matrix is written through its own toString, so a null argument throws
     * NullPointerException before the element changes.
     */
    public CT_Pattern setCTM(ST_Array ctm) {
        addAttribute("CTM", ctm.toString());
        return this;
    }

    public CellContent getCellContent() {
        // The cell is looked up by the child name CellContent and handed back wrapped as a
        // CellContent.
        return Elems.child(this, "CellContent", CellContent.class, CellContent::new);
    }

    public CT_Pattern setCellContent(CellContent cellContent) {
        Elems.set(this, cellContent);
        return this;
    }
}
