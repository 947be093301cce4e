/*
 * Wraps an ofd:Text graphic unit. The font reference, size and rendering flags are attributes. The
 * children keep the order FillColor, StrokeColor, CGTransform entries, then TextCode entries. The
 * color and transform setters pass Elems the names of the later siblings, while TextCode entries
 * are simply appended at the end, so calling addTextCode before addCGTransform still leaves the
 * transforms ahead of the text. Direction attributes fall back to a default, but Weight can throw.
 */
package org.zallero.core.text.text;

import org.dom4j.Element;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.CT_GraphicUnit;
import org.zallero.core.pageDescription.Elems;
import org.zallero.core.pageDescription.clips.ClipAble;
import org.zallero.core.pageDescription.color.color.CT_Color;
import org.zallero.core.text.CT_CGTransform;
import org.zallero.core.text.TextCode;

import java.util.List;

/**
 * 文字 ofd:Text（CT_Text）
 */
public class CT_Text extends CT_GraphicUnit<CT_Text> implements ClipAble {

    public CT_Text() {
        super("Text");
    }

    public CT_Text(Element proxy) {
        super(proxy);
    }

    /**
     * Lets subclasses reuse every Text accessor under another element name.
     */
    protected CT_Text(String name) {
        super(name);
    }

    public ST_RefID getFont() {
        return ST_RefID.getInstance(attributeValue("Font"));
    }

    public CT_Text setFont(ST_RefID font) {
        addAttribute("Font", font.toString());
        return this;
    }

    /**
     * @return 字号，毫米；缺少时为 null
     */
    public Double getSize() {
        return STBase.toDouble(attributeValue("Size"));
    }

    public CT_Text setSize(double size) {
        addAttribute("Size", STBase.fmt(size));
        return this;
    }

    public CT_Text setStroke(boolean stroke) {
        addAttribute("Stroke", String.valueOf(stroke));
        return this;
    }

    public CT_Text setFill(boolean fill) {
        addAttribute("Fill", String.valueOf(fill));
        return this;
    }

    /**
     * @return 横向缩放；缺少时为 null
     */
    public Double getHScale() {
        return STBase.toDouble(attributeValue("HScale"));
    }

    /**
     * @return 阅读方向，缺省 _0
     */
    public Direction getReadDirection() {
        return Direction.getInstance(attributeValue("ReadDirection"));
    }

    /**
     * @return 字符方向，缺省 _0
     */
    public Direction getCharDirection() {
        return Direction.getInstance(attributeValue("CharDirection"));
    }

    /**
     * @return 粗细；缺少时为 null
     * @throws IllegalArgumentException 无法识别
     */
    public Weight getWeight() {
        // The null check comes first because Weight.getInstance calls trim on its argument and
        // would throw NullPointerException on a missing attribute.
        String v = attributeValue("Weight");
        return v == null ? null : Weight.getInstance(v);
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
    public CT_Text setFillColor(CT_Color color) {
        // The rename happens before insertion, so the caller's CT_Color itself changes name. The
        // names that follow are the siblings FillColor must precede.
        Elems.rename(color, "FillColor");
        Elems.set(this, color, "StrokeColor", "CGTransform", "TextCode");
        return this;
    }

    /**
     * 设置描边颜色，传入的元素本身以 ofd:StrokeColor 之名加入
     *
     * @param color 颜色
     * @return this
     */
    public CT_Text setStrokeColor(CT_Color color) {
        Elems.rename(color, "StrokeColor");
        // Only CGTransform and TextCode are listed, the siblings that must follow StrokeColor.
        Elems.set(this, color, "CGTransform", "TextCode");
        return this;
    }

    /**
     * @return 字形变换列表，从不为 null
     */
    public List<CT_CGTransform> getCGTransforms() {
        return Elems.children(this, "CGTransform", CT_CGTransform.class, CT_CGTransform::new);
    }

    /**
     * 追加字形变换（实例本身，置于 TextCode 之前）
     *
     * @param transform 字形变换
     * @return this
     */
    public CT_Text addCGTransform(CT_CGTransform transform) {
        Elems.add(this, transform, "TextCode");
        return this;
    }

    /**
     * @return 文字内容列表，从不为 null
     */
    public List<TextCode> getTextCodes() {
        return Elems.children(this, "TextCode", TextCode.class, TextCode::new);
    }

    public CT_Text addTextCode(TextCode textCode) {
        // A plain add appends at the end of the element, which keeps every TextCode after the
        // colors and transforms inserted above.
        add(textCode);
        return this;
    }
}
