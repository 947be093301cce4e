/*
 * Collects resource definitions from resource XML files into maps keyed by trimmed ID, so that
 * page drawing can look them up. load walks every group element under the root and every item
 * inside each group, and picks the target map by the item's element name. Font and media file
 * paths are rewritten before the core object is built, so they no longer depend on the directory
 * of the resource file. Entries are only ever added with putIfAbsent, so the order of load calls
 * decides which definition an ID keeps. Item names outside the five known kinds are skipped.
 */
package org.zallero.reader;

import org.dom4j.Element;
import org.zallero.core.basicStructure.res.CT_MultiMedia;
import org.zallero.core.compositeObj.CT_VectorG;
import org.zallero.core.pageDescription.color.colorSpace.CT_ColorSpace;
import org.zallero.core.pageDescription.drawParam.CT_DrawParam;
import org.zallero.core.text.font.CT_Font;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 资源管理：按 ID 查找默认文档公共资源（PublicRes）与文档资源（DocumentRes）
 * <p>
 * 字体文件与多媒体文件路径已改写为包内绝对路径，可直接交给 {@link ResourceLocator#getFile(String)}。
 * ID 重复时先加载者优先（公共资源先于文档资源）。
 */
public class ResourceManage {

    private final Map<String, CT_DrawParam> drawParams = new HashMap<>();

    private final Map<String, CT_ColorSpace> colorSpaces = new HashMap<>();

    private final Map<String, CT_Font> fonts = new HashMap<>();

    private final Map<String, CT_VectorG> compositeGraphicUnits = new HashMap<>();

    /**
     * LinkedHashMap keeps insertion order, which getMultiMedias relies on. The other maps are only
     * looked up by ID.
     */
    private final Map<String, CT_MultiMedia> multiMedias = new LinkedHashMap<>();

    /**
     * 加载一个资源文件
     *
     * @param resLoc 资源文件的包内绝对路径
     * @param res    资源文件根元素 ofd:Res
     */
    void load(String resLoc, Element res) {
        String baseLoc = res.attributeValue("BaseLoc");
        // Without BaseLoc, paths resolve against the resource file itself, because resolve uses
        // its directory. With BaseLoc, resLoc /Doc_0/DocumentRes.xml and BaseLoc Res give
        // /Doc_0/Res/. The trailing slash makes Res the directory for the later resolve calls.
        String base = baseLoc == null ? resLoc : ResourceLocator.resolve(resLoc, baseLoc.trim()) + "/";
        for (Element group : res.elements()) {
            for (Element item : group.elements()) {
                // An item without an ID is stored under the null key, which HashMap accepts. A
                // second item of the same kind without an ID is then dropped.
                String id = item.attributeValue("ID") == null ? null : item.attributeValue("ID").trim();
                switch (item.getName()) {
                    case "DrawParam":
                        drawParams.putIfAbsent(id, new CT_DrawParam(item));
                        break;
                    case "ColorSpace":
                        colorSpaces.putIfAbsent(id, new CT_ColorSpace(item));
                        break;
                    case "Font":
                        rebase(item, "FontFile", base);
                        fonts.putIfAbsent(id, new CT_Font(item));
                        break;
                    case "MultiMedia":
                        rebase(item, "MediaFile", base);
                        multiMedias.putIfAbsent(id, new CT_MultiMedia(item));
                        break;
                    case "CompositeGraphicUnit":
                        compositeGraphicUnits.putIfAbsent(id, new CT_VectorG(item));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 把资源文件路径改写为包内绝对路径
     */
    private static void rebase(Element item, String child, String base) {
        Element file = item.element(child);
        if (file != null) {
            // Base /Doc_0/Res/ and text font.ttf give /Doc_0/Res/font.ttf, while a text that is
            // already absolute is only normalized. The element is changed in place before the CT_
            // object is built from it.
            file.setText(ResourceLocator.resolve(base, file.getTextTrim()));
        }
    }

    public CT_DrawParam getDrawParam(String id) {
        return drawParams.get(id);
    }

    public CT_ColorSpace getColorSpace(String id) {
        return colorSpaces.get(id);
    }

    public CT_Font getFont(String id) {
        return fonts.get(id);
    }

    public CT_VectorG getCompositeGraphicUnit(String id) {
        return compositeGraphicUnits.get(id);
    }

    public CT_MultiMedia getMultiMedia(String id) {
        return multiMedias.get(id);
    }

    /**
     * @return 全部多媒体资源，按加载顺序
     */
    public List<CT_MultiMedia> getMultiMedias() {
        // Copies the values into a new list, so the caller cannot change the map's contents
        // through it.
        return new ArrayList<>(multiMedias.values());
    }
}
