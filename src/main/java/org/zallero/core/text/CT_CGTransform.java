/*
 * Wraps an ofd:CGTransform, which ties a run of characters in a TextCode (CodePosition, CodeCount)
 * to a list of glyph indices (GlyphCount and Glyphs). The counts are integer attributes written
 * with String.valueOf. The glyph list is the text of a child element rather than an attribute,
 * which is why its getter and setter go through element and Elems.set. Setters return this for
 * chaining.
 */
package org.zallero.core.text;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.pageDescription.Elems;

/**
 * 字符与字形的变换 ofd:CGTransform
 */
public class CT_CGTransform extends OFDElement {

    public CT_CGTransform() {
        super("CGTransform");
    }

    public CT_CGTransform(Element proxy) {
        super(proxy);
    }

    /**
     * @return 起始字符在 TextCode 文本中的位置（从 0 开始）；缺少时为 null
     */
    public Integer getCodePosition() {
        return STBase.toInteger(attributeValue("CodePosition"));
    }

    public CT_CGTransform setCodePosition(int codePosition) {
        addAttribute("CodePosition", String.valueOf(codePosition));
        return this;
    }

    /**
     * @return 字符数；缺少时为 null
     */
    public Integer getCodeCount() {
        return STBase.toInteger(attributeValue("CodeCount"));
    }

    public CT_CGTransform setCodeCount(int codeCount) {
        addAttribute("CodeCount", String.valueOf(codeCount));
        return this;
    }

    public CT_CGTransform setGlyphCount(int glyphCount) {
        addAttribute("GlyphCount", String.valueOf(glyphCount));
        return this;
    }

    /**
     * @return 子元素 ofd:Glyphs 的字形索引；缺少时为 null
     */
    public ST_Array getGlyphs() {
        Element e = element("Glyphs");
        // Only a missing Glyphs child gives null here; the text of a child that is present goes to
        // ST_Array.getInstance as it stands.
        return e == null ? null : ST_Array.getInstance(e.getText());
    }

    /**
     * 设置字形索引；新建的 ofd:Glyphs 即 getOFDElement("Glyphs") 返回的节点
     *
     * @param glyphs 字形索引
     * @return this
     */
    public CT_CGTransform setGlyphs(ST_Array glyphs) {
        OFDElement e = new OFDElement("Glyphs");
        // glyphs.toString() runs before Elems.set, so a null argument throws without touching the
        // element.
        e.setText(glyphs.toString());
        Elems.set(this, e);
        return this;
    }
}
