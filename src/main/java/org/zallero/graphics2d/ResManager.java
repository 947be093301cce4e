/*
 * Assigns object IDs to document resources and groups them into containers for DocumentRes.xml.
 * addRawWithCache registers each resource only once: it reuses an ID when the same element object,
 * or identical serialized content, was registered before. It files each new resource under a
 * container named after the element plus "s". toRes copies the containers that exist, in
 * CONTAINER_ORDER, into a fresh Res root.
 */
package org.zallero.graphics2d;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.ST_ID;

/**
 * 文档资源（DocumentRes.xml）登记表。
 * <p>
 * 资源按元素名归入对应容器（Font → Fonts，MultiMedia → MultiMedias），登记时分配对象 ID。
 */
public class ResManager {

    /** 容器在 Res 中的标准顺序 */
    private static final String[] CONTAINER_ORDER =
            {"ColorSpaces", "DrawParams", "Fonts", "MultiMedias", "CompositeGraphicUnits"};

    /**
     * Supplies the ID for each newly registered resource through newId.
     */
    private final OFDGraphicsDocument doc;
    /** 容器名 → 容器元素 */
    private final Map<String, Element> containers = new LinkedHashMap<>();
    /** 已登记的资源对象 → ID */
    private final Map<Element, ST_ID> added = new IdentityHashMap<>();
    /** 资源内容 → ID */
    private final Map<String, ST_ID> byContent = new HashMap<>();

    ResManager(OFDGraphicsDocument doc) {
        this.doc = doc;
    }

    /**
     * 登记资源并返回其 ID；同一对象或内容相同的资源只登记一次。
     * <p>
     * 没有子元素的资源（如尚未写入 FontFile 的字体）只与其自身相同，
     * 避免字节不同但描述相同的字体被合并。
     *
     * @param resource 资源元素（CT_Font、MultiMedia 等），登记后写入 ID 属性
     * @return 资源 ID
     */
    public ST_ID addRawWithCache(OFDElement resource) {
        ST_ID id = added.get(resource);
        if (id != null) {
            return id;
        }
        // The key is taken before the ID attribute is written. A second element with the same XML,
        // such as a font carrying an identical FontFile child, therefore gets the first element's
        // ID and is not added to any container.
        String key = resource.elements().isEmpty() ? null : resource.asXML();
        if (key != null && byContent.containsKey(key)) {
            return byContent.get(key);
        }
        id = doc.newId();
        resource.addAttribute("ID", id.toString());
        // The key is the element name plus "s", so Font goes to Fonts. OFDElement::new receives
        // that key as the container's name.
        containers.computeIfAbsent(resource.getName() + "s", OFDElement::new).add(resource);
        added.put(resource, id);
        if (key != null) {
            byContent.put(key, id);
        }
        return id;
    }

    /**
     * @return DocumentRes.xml 的根元素，资源文件位于 Res 目录
     */
    OFDElement toRes() {
        OFDElement res = new OFDElement("Res");
        res.addAttribute("BaseLoc", "Res");
        // Only the five listed container names are copied into Res. The copies mean later
        // registrations do not alter a Res that was already returned.
        for (String name : CONTAINER_ORDER) {
            Element container = containers.get(name);
            if (container != null) {
                res.add(container.createCopy());
            }
        }
        return res;
    }
}
