/*
 * Wraps a colour space resource: its type, bits per component, profile location and optional
 * Palette child. Type and BitsPerComponent return null when absent. When present but unrecognised,
 * they still throw IllegalArgumentException from their parsers, so callers must be ready to catch
 * it.
 */
package org.zallero.core.pageDescription.color.colorSpace;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.pageDescription.Elems;

/**
 * 颜色空间资源 ofd:ColorSpace
 */
public class CT_ColorSpace extends OFDElement {

    public CT_ColorSpace() {
        super("ColorSpace");
    }

    public CT_ColorSpace(Element proxy) {
        super(proxy);
    }

    /**
     * @return 类型；缺少时为 null
     * @throws IllegalArgumentException 无法识别
     */
    public OFDColorSpaceType getType() {
        String v = attributeValue("Type");
        // The null check comes first because the parser trims its argument and would throw on
        // null.
        return v == null ? null : OFDColorSpaceType.getInstance(v);
    }

    /**
     * @return 每通道位数；缺少时为 null
     */
    public BitsPerComponent getBitsPerComponentExplicit() {
        String v = attributeValue("BitsPerComponent");
        return v == null ? null : BitsPerComponent.getInstance(v);
    }

    public ST_Loc getProfile() {
        return ST_Loc.getInstance(attributeValue("Profile"));
    }

    public Palette getPalette() {
        return Elems.child(this, "Palette", Palette.class, Palette::new);
    }
}
