/*
 * Wraps an image object on a page: three attributes are read as references to other objects by ID,
 * and an optional Border child is returned as a Border.
 */
package org.zallero.core.basicStructure.pageObj.layer.block;

import org.dom4j.Element;
import org.zallero.core.basicStructure.pageObj.layer.PageBlockType;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.image.Border;
import org.zallero.core.pageDescription.CT_GraphicUnit;
import org.zallero.core.pageDescription.Elems;

/**
 * 图像对象 ofd:ImageObject
 */
public class ImageObject extends CT_GraphicUnit<ImageObject> implements PageBlockType {

    public ImageObject() {
        super("ImageObject");
    }

    public ImageObject(Element proxy) {
        super(proxy);
    }

    public ST_RefID getResourceID() {
        // Each reference getter trims its attribute and returns null when it is absent or blank;
        // nothing here checks that the referenced ID exists.
        return ST_RefID.getInstance(attributeValue("ResourceID"));
    }

    public ST_RefID getSubstitution() {
        return ST_RefID.getInstance(attributeValue("Substitution"));
    }

    public ST_RefID getImageMask() {
        return ST_RefID.getInstance(attributeValue("ImageMask"));
    }

    public Border getBorder() {
        return Elems.child(this, "Border", Border.class, Border::new);
    }
}
