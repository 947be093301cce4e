/*
 * Wraps an ofd:Font resource. String attributes are stored as given, style flags are written with
 * String.valueOf as "true" or "false", and Charset is written in its hyphenated toString form. The
 * font file path is the text of a FontFile child, set by handing a freshly built element to
 * Elems.set. Setters return this for chaining.
 */
package org.zallero.core.text.font;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.pageDescription.Elems;

/**
 * 字体资源 ofd:Font
 */
public class CT_Font extends OFDElement {

    public CT_Font() {
        super("Font");
    }

    public CT_Font(Element proxy) {
        super(proxy);
    }

    public String getFontName() {
        return attributeValue("FontName");
    }

    public CT_Font setFontName(String fontName) {
        addAttribute("FontName", fontName);
        return this;
    }

    public String getFamilyName() {
        return attributeValue("FamilyName");
    }

    public CT_Font setFamilyName(String familyName) {
        addAttribute("FamilyName", familyName);
        return this;
    }

    public CT_Font setCharset(Charset charset) {
        // Uses Charset.toString, so shift_jis is stored as "shift-jis", which is the form
        // Charset.getInstance reads back.
        addAttribute("Charset", charset.toString());
        return this;
    }

    /**
     * @return Bold，缺省 false
     */
    public Boolean getBold() {
        // Boolean.TRUE.equals turns a null or non-true result from STBase.toBoolean into false, so
        // this getter and its Italic and Serif siblings never return null despite the Boolean
        // type.
        return Boolean.TRUE.equals(STBase.toBoolean(attributeValue("Bold")));
    }

    public CT_Font setBold(boolean bold) {
        addAttribute("Bold", String.valueOf(bold));
        return this;
    }

    /**
     * @return Italic，缺省 false
     */
    public Boolean getItalic() {
        return Boolean.TRUE.equals(STBase.toBoolean(attributeValue("Italic")));
    }

    public CT_Font setItalic(boolean italic) {
        addAttribute("Italic", String.valueOf(italic));
        return this;
    }

    /**
     * @return Serif，缺省 false
     */
    public Boolean getSerif() {
        return Boolean.TRUE.equals(STBase.toBoolean(attributeValue("Serif")));
    }

    public CT_Font setSerif(boolean serif) {
        addAttribute("Serif", String.valueOf(serif));
        return this;
    }

    public CT_Font setFixedWidth(boolean fixedWidth) {
        addAttribute("FixedWidth", String.valueOf(fixedWidth));
        return this;
    }

    /**
     * @return 子元素 ofd:FontFile 的路径（可带 "#n" 集合字体序号后缀）；缺少时为 null
     */
    public ST_Loc getFontFile() {
        Element e = element("FontFile");
        return e == null ? null : ST_Loc.getInstance(e.getText());
    }

    public CT_Font setFontFile(ST_Loc fontFile) {
        OFDElement e = new OFDElement("FontFile");
        // Only getLoc() of the ST_Loc becomes the child text, so a null argument throws
        // NullPointerException.
        e.setText(fontFile.getLoc());
        Elems.set(this, e);
        return this;
    }
}
