/*
 * Wraps one shading segment, reading only its Position attribute as a double that stays null when
 * absent; CT_AxialShd and CT_RadialShd list these in order.
 */
package org.zallero.core.pageDescription.color.color;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;

/**
 * 渐变颜色段 ofd:Segment：位置与一个 ofd:Color 子元素
 */
public class Segment extends OFDElement {

    public Segment() {
        super("Segment");
    }

    public Segment(Element proxy) {
        super(proxy);
    }

    /**
     * @return Position 0..1；缺少时为 null
     */
    public Double getPosition() {
        return STBase.toDouble(attributeValue("Position"));
    }
}
