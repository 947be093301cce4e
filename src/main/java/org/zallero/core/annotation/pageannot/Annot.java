/*
 * Typed view of one ofd:Annot, with readers and chainable setters. Attribute setters use
 * addAttribute, so calling one again replaces the earlier value. Child order is kept by inserting
 * Parameters ahead of Appearance in addParameter and by placing the appearance through Elems.set.
 */
package org.zallero.core.annotation.pageannot;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.pageDescription.Elems;

/**
 * 注释 ofd:Annot
 * <p>
 * 子元素按标准顺序：Remark、Parameters、Appearance。
 */
public class Annot extends OFDElement {

    public Annot() {
        super("Annot");
    }

    public Annot(Element proxy) {
        super(proxy);
    }

    /**
     * @return 注释标识 ID；无则 null
     */
    public ST_ID getID() {
        return ST_ID.getInstance(attributeValue("ID"));
    }

    public Annot setID(ST_ID id) {
        addAttribute("ID", id.toString());
        return this;
    }

    /**
     * @return 注释类型；无或未知取值时为 null（调用方按 Watermark 处理）
     */
    public AnnotType getType() {
        return AnnotType.getInstance(attributeValue("Type"));
    }

    public Annot setType(AnnotType type) {
        // Writes the constant name, e.g. Stamp, which getType reads back with the same exact
        // match.
        addAttribute("Type", type.name());
        return this;
    }

    public Annot setSubtype(String subtype) {
        addAttribute("Subtype", subtype);
        return this;
    }

    /**
     * @return 是否可见；缺省为 true
     */
    public Boolean getVisible() {
        Boolean visible = STBase.toBoolean(attributeValue("Visible"));
        // A missing Visible attribute, or one STBase.toBoolean cannot read, counts as visible.
        return visible == null ? Boolean.TRUE : visible;
    }

    public Annot setPrint(boolean print) {
        // Stored as the text "true" or "false".
        addAttribute("Print", String.valueOf(print));
        return this;
    }

    /**
     * @return 注释说明 ofd:Remark 的文本；无则 null
     */
    public String getRemark() {
        return elementText("Remark");
    }

    /**
     * 追加一个注释参数 ofd:Parameters/ofd:Parameter，首次调用时创建 ofd:Parameters（位于 Appearance 之前）
     *
     * @param name  参数名
     * @param value 参数值
     * @return this
     */
    public Annot addParameter(String name, String value) {
        Element parameters = element("Parameters");
        // An existing Parameters container is reused, so two calls give one Parameters holding two
        // Parameter children.
        if (parameters == null) {
            parameters = new OFDElement("Parameters");
            // Passing "Appearance" lets Elems.add place the new container ahead of an existing
            // appearance.
            Elems.add(this, parameters, "Appearance");
        }
        OFDElement parameter = new OFDElement("Parameter");
        parameter.addAttribute("Name", name);
        parameter.setText(value);
        // Parameters keep call order; a repeated name adds a second entry and does not replace the
        // first.
        parameters.add(parameter);
        return this;
    }

    /**
     * @return 注释外观 ofd:Appearance；无则 null
     */
    public Appearance getAppearance() {
        return Elems.child(this, "Appearance", Appearance.class, Appearance::new);
    }

    /**
     * 设置注释外观，替换已有的外观（外观为最后一个子元素）
     *
     * @param appearance 外观
     * @return this
     */
    public Annot setAppearance(Appearance appearance) {
        Elems.set(this, appearance);
        return this;
    }
}
