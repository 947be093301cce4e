package org.zallero.core.action.actionType.actionGoto;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;
import org.zallero.core.basicType.ST_RefID;

/**
 * 跳转目标区域 ofd:Dest
 * <p>
 * Left/Top/Right/Bottom 单位毫米；数值属性缺失或无法解析时为 null。
 */
public class CT_Dest extends OFDElement implements OFDGotoTarget {

    public CT_Dest() {
        super("Dest");
    }

    public CT_Dest(Element proxy) {
        super(proxy);
    }

    /**
     * @return 显示类型；无或未知取值时为 null
     */
    public DestType getType() {
        // Spellings such as "fit" give null, because DestType matches names case-sensitively after
        // trimming.
        return DestType.getInstance(attributeValue("Type"));
    }

    /**
     * @return 目标页对象引用 PageID；无则 null
     */
    public ST_RefID getPageID() {
        return ST_RefID.getInstance(attributeValue("PageID"));
    }

    public Double getLeft() {
        return STBase.toDouble(attributeValue("Left"));
    }

    public Double getTop() {
        return STBase.toDouble(attributeValue("Top"));
    }

    public Double getRight() {
        return STBase.toDouble(attributeValue("Right"));
    }

    public Double getBottom() {
        return STBase.toDouble(attributeValue("Bottom"));
    }

    /**
     * @return 缩放系数 Zoom（0 表示保持）；无则 null
     */
    public Double getZoom() {
        return STBase.toDouble(attributeValue("Zoom"));
    }
}
