/*
 * Wraps the document root, giving access to its common data, outline and open actions, and lets
 * the annotation entry location be set. Each getter looks its child up again on every call rather
 * than keeping it in a field.
 */
package org.zallero.core.basicStructure.doc;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.action.Actions;
import org.zallero.core.basicStructure.outlines.Outlines;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.pageDescription.Elems;

/**
 * 文档根节点 ofd:Document（Document.xml）
 */
public class Document extends OFDElement {

    public Document() {
        super("Document");
    }

    public Document(Element proxy) {
        super(proxy);
    }

    /**
     * @return 公共数据 ofd:CommonData；无则 null
     */
    public CT_CommonData getCommonData() {
        return Elems.child(this, "CommonData", CT_CommonData.class, CT_CommonData::new);
    }

    /**
     * @return 大纲 ofd:Outlines；无则 null
     */
    public Outlines getOutlines() {
        return Elems.child(this, "Outlines", Outlines.class, Outlines::new);
    }

    /**
     * @return 文档打开时执行的动作 ofd:Actions；无则 null
     */
    public Actions getActions() {
        return Elems.child(this, "Actions", Actions.class, Actions::new);
    }

    /**
     * 设置注释入口文件位置 ofd:Annotations，按标准顺序置于 Attachments、CustomTags、Extensions 之前
     *
     * @param annotations 注释入口文件位置，如 "Annots/Annotations.xml"
     * @return this
     */
    public Document setAnnotations(ST_Loc annotations) {
        OFDElement e = new OFDElement("Annotations");
        // annotations must not be null, because getLoc is read before the element is placed.
        e.setText(annotations.getLoc());
        // The trailing names are handed to Elems.set, and that call applies the ordering against
        // those siblings.
        Elems.set(this, e, "Attachments", "CustomTags", "Extensions");
        return this;
    }
}
