/*
 * Palette colour entry whose channel values are the element text, parsed by ST_Array on each call
 * to getColor.
 */
package org.zallero.core.pageDescription.color.colorSpace;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_Array;

/**
 * 调色板中的一个颜色 ofd:CV，文本为各通道值
 */
public class CV extends OFDElement {

    public CV() {
        super("CV");
    }

    public CV(Element proxy) {
        super(proxy);
    }

    public ST_Array getColor() {
        return ST_Array.getInstance(getText());
    }
}
