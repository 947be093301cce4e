/*
 * Names a page-block element ofd:CellContent so a pattern cell can hold ordinary page content;
 * everything except the Thumbnail attribute is inherited from CT_PageBlock.
 */
package org.zallero.core.pageDescription.color.pattern;

import org.dom4j.Element;
import org.zallero.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.zallero.core.basicType.ST_RefID;

/**
 * 底纹单元内容 ofd:CellContent（页块）
 */
public class CellContent extends CT_PageBlock {

    public CellContent() {
        super("CellContent");
    }

    public CellContent(Element proxy) {
        super(proxy);
    }

    /**
     * @param thumbnail 缩略图图像资源引用
     * @return this
     */
    public CellContent setThumbnail(ST_RefID thumbnail) {
        // Writes the reference's string form, so a null reference throws NullPointerException.
        addAttribute("Thumbnail", thumbnail.toString());
        return this;
    }
}
