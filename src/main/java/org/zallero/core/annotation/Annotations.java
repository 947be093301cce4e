/*
 * Root of the annotation index, with one ofd:Page entry per page. getPages reads the entries in
 * document order and addPage appends new ones.
 */
package org.zallero.core.annotation;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.annotation.pageannot.AnnPage;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 注释入口文件 Annotations.xml 的根元素 ofd:Annotations
 */
public class Annotations extends OFDElement {

    public Annotations() {
        super("Annotations");
    }

    public Annotations(Element proxy) {
        super(proxy);
    }

    /**
     * @return 各页注释索引 ofd:Page，按文档顺序；无则为空列表
     */
    public List<AnnPage> getPages() {
        return Elems.children(this, "Page", AnnPage.class, AnnPage::new);
    }

    /**
     * 追加一页的注释索引
     *
     * @param page 页注释索引
     * @return this
     */
    public Annotations addPage(AnnPage page) {
        // Appends at the end with no check for an entry with the same PageID, so duplicates are
        // kept. Returns this for chaining.
        add(page);
        return this;
    }
}
