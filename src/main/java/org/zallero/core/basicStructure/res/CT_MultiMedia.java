/*
 * Wraps one multimedia resource, reading its ID, type and format attributes and reading or writing
 * the location of its media file as a MediaFile child.
 */
package org.zallero.core.basicStructure.res;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.pageDescription.Elems;

/**
 * 多媒体资源 ofd:MultiMedia
 */
public class CT_MultiMedia extends OFDElement {

    public CT_MultiMedia() {
        super("MultiMedia");
    }

    public CT_MultiMedia(Element proxy) {
        super(proxy);
    }

    /**
     * @return 资源标识 ID；无则 null
     */
    public ST_ID getID() {
        // Throws NumberFormatException if the ID text is not an integer.
        return ST_ID.getInstance(attributeValue("ID"));
    }

    /**
     * @return 多媒体类型；无或未知取值时为 null（调用方按图像处理）
     */
    public MediaType getType() {
        // Matching is case-sensitive, so "image" gives null while "Image" gives Image.
        return MediaType.getInstance(attributeValue("Type"));
    }

    /**
     * @return 资源格式 Format，如 "PNG"；无则 null
     */
    public String getFormat() {
        return attributeValue("Format");
    }

    /**
     * @return 资源文件位置 ofd:MediaFile（相对资源 BaseLoc）；无则 null
     */
    public ST_Loc getMediaFile() {
        return ST_Loc.getInstance(elementText("MediaFile"));
    }

    /**
     * @param mediaFile 资源文件位置
     * @return this
     */
    public CT_MultiMedia setMediaFile(ST_Loc mediaFile) {
        OFDElement e = new OFDElement("MediaFile");
        // mediaFile must not be null; its text is written unchanged, while the getter trims it on
        // the way back.
        e.setText(mediaFile.getLoc());
        Elems.set(this, e);
        return this;
    }
}
