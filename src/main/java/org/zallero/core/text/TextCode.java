/*
 * Wraps an ofd:TextCode. The characters are the element's own text, and the start point and
 * per-character spacing are attributes. X and Y are written together through STBase.fmt. DeltaX
 * and DeltaY are stored as the string form of an ST_Array and read back unexpanded, so any grouped
 * shorthand inside them is left for the caller to interpret.
 */
package org.zallero.core.text;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Array;

/**
 * 文字内容 ofd:TextCode：起点 X/Y、字符间距 DeltaX/DeltaY，文本为字符
 */
public class TextCode extends OFDElement {

    public TextCode() {
        super("TextCode");
    }

    public TextCode(Element proxy) {
        super(proxy);
    }

    public String getContent() {
        return getText();
    }

    public TextCode setContent(String content) {
        setText(content);
        return this;
    }

    /**
     * @return X，毫米；缺少时为 null（接续上一个 TextCode）
     */
    public Double getX() {
        return STBase.toDouble(attributeValue("X"));
    }

    /**
     * @return Y（基线），毫米；缺少时为 null
     */
    public Double getY() {
        return STBase.toDouble(attributeValue("Y"));
    }

    /**
     * Both attributes are written on every call; no method sets only one coordinate.
     */
    public TextCode setCoordinate(double x, double y) {
        addAttribute("X", STBase.fmt(x));
        addAttribute("Y", STBase.fmt(y));
        return this;
    }

    /**
     * @return DeltaX 原始分项（可含 "g n v" 重复组）；缺少时为 null
     */
    public ST_Array getDeltaX() {
        return ST_Array.getInstance(attributeValue("DeltaX"));
    }

    public TextCode setDeltaX(ST_Array deltaX) {
        addAttribute("DeltaX", deltaX.toString());
        return this;
    }

    public ST_Array getDeltaY() {
        return ST_Array.getInstance(attributeValue("DeltaY"));
    }

    public TextCode setDeltaY(ST_Array deltaY) {
        addAttribute("DeltaY", deltaY.toString());
        return this;
    }
}
