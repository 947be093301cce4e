/*
 * Wraps the Clips element of a graphic unit. getClips lists its Clip children in document order
 * and never returns null; addClip appends after the existing ones.
 */
package org.zallero.core.pageDescription.clips;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 图元的裁剪集 ofd:Clips
 */
public class Clips extends OFDElement {

    public Clips() {
        super("Clips");
    }

    public Clips(Element proxy) {
        super(proxy);
    }

    public List<CT_Clip> getClips() {
        return Elems.children(this, "Clip", CT_Clip.class, CT_Clip::new);
    }

    public Clips addClip(CT_Clip clip) {
        add(clip);
        return this;
    }
}
