/*
 * Wraps the root element of a page annotation file; addAnnot appends each Annot as a child and
 * returns this, so calls can be chained.
 */
package org.zallero.core.annotation.pageannot;

import org.dom4j.Element;
import org.zallero.core.OFDElement;

/**
 * 页注释文件的根元素 ofd:PageAnnot
 */
public class PageAnnot extends OFDElement {

    public PageAnnot() {
        super("PageAnnot");
    }

    public PageAnnot(Element proxy) {
        super(proxy);
    }

    /**
     * 追加一个注释
     *
     * @param annot 注释
     * @return this
     */
    public PageAnnot addAnnot(Annot annot) {
        add(annot);
        return this;
    }
}
