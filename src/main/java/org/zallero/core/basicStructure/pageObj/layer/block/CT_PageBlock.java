/*
 * Wraps a page block and turns its children into typed page objects in document order; layers
 * reuse this through subclassing.
 */
package org.zallero.core.basicStructure.pageObj.layer.block;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicStructure.pageObj.layer.PageBlockType;

import java.util.ArrayList;
import java.util.List;

/**
 * 页块（ofd:PageBlock 及所有 CT_PageBlock 类型的元素）
 */
public class CT_PageBlock extends OFDElement implements PageBlockType {

    public CT_PageBlock() {
        super("PageBlock");
    }

    public CT_PageBlock(Element proxy) {
        super(proxy);
    }

    protected CT_PageBlock(String name) {
        super(name);
    }

    /**
     * @return 按文档顺序的页块，各为其具体类型；其他子元素略过
     */
    public List<PageBlockType> getPageBlocks() {
        List<PageBlockType> res = new ArrayList<>();
        for (Element e : elements()) {
            // A child that is already a PageBlockType object, such as one appended by
            // addPageBlock, is returned as it is, so its own class is kept.
            if (e instanceof PageBlockType) {
                res.add((PageBlockType) e);
                continue;
            }
            // Other children are matched by element name and wrapped in a new object on each call;
            // nested PageBlock children are not expanded here, only through their own
            // getPageBlocks.
            switch (e.getName()) {
                case "TextObject":
                    res.add(new TextObject(e));
                    break;
                case "PathObject":
                    res.add(new PathObject(e));
                    break;
                case "ImageObject":
                    res.add(new ImageObject(e));
                    break;
                case "CompositeObject":
                    res.add(new CompositeObject(e));
                    break;
                case "PageBlock":
                    res.add(new CT_PageBlock(e));
                    break;
                default:
                    break;
            }
        }
        return res;
    }

    /**
     * 追加页块（加入实例本身）
     *
     * @param block 页块
     * @return this
     */
    public CT_PageBlock addPageBlock(PageBlockType block) {
        // block must also be an Element, otherwise this cast throws ClassCastException.
        add((Element) block);
        return this;
    }
}
