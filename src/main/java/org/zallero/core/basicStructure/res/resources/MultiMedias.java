/*
 * Wraps the multimedia collection of a resource file and lists each entry as a CT_MultiMedia in
 * document order, building the list again on every call.
 */
package org.zallero.core.basicStructure.res.resources;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicStructure.res.CT_MultiMedia;
import org.zallero.core.basicStructure.res.OFDResource;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 多媒体资源集合 ofd:MultiMedias
 */
public class MultiMedias extends OFDElement implements OFDResource {

    public MultiMedias() {
        super("MultiMedias");
    }

    public MultiMedias(Element proxy) {
        // Res.getResources calls this to wrap a parsed MultiMedias element.
        super(proxy);
    }

    /**
     * @return 全部 ofd:MultiMedia；无则为空列表
     */
    public List<CT_MultiMedia> getMultiMedias() {
        return Elems.children(this, "MultiMedia", CT_MultiMedia.class, CT_MultiMedia::new);
    }
}
