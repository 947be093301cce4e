/*
 * Wraps a resource file root, giving its base directory and the resource collections it holds,
 * typed and in document order. Through ST_Loc.cat, a file at "/Doc_0/DocumentRes.xml" with BaseLoc
 * "Res" resolves to "/Doc_0/Res", and MediaFile "a.png" then resolves to "/Doc_0/Res/a.png".
 */
package org.zallero.core.basicStructure.res;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicStructure.res.resources.CompositeGraphicUnits;
import org.zallero.core.basicStructure.res.resources.MultiMedias;
import org.zallero.core.basicType.ST_Loc;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源文件根节点 ofd:Res（PublicRes.xml、DocumentRes.xml 等）
 */
public class Res extends OFDElement {

    public Res() {
        super("Res");
    }

    public Res(Element proxy) {
        super(proxy);
    }

    /**
     * @return 资源文件所在目录 BaseLoc（相对本资源文件）；无则 null
     */
    public ST_Loc getBaseLoc() {
        return ST_Loc.getInstance(attributeValue("BaseLoc"));
    }

    /**
     * @return 资源集合：ofd:MultiMedias → {@link MultiMedias}，ofd:CompositeGraphicUnits →
     * {@link CompositeGraphicUnits}，其余集合略过；无则为空列表
     */
    public List<OFDResource> getResources() {
        List<OFDResource> list = new ArrayList<>();
        for (Element e : elements()) {
            // Collections already held as OFDResource objects are returned as they are; the rest
            // are wrapped anew by element name on each call.
            if (e instanceof OFDResource) {
                list.add((OFDResource) e);
            } else if ("MultiMedias".equals(e.getName())) {
                list.add(new MultiMedias(e));
            } else if ("CompositeGraphicUnits".equals(e.getName())) {
                list.add(new CompositeGraphicUnits(e));
            }
        }
        return list;
    }
}
