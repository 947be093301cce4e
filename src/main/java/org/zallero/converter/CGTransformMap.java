/*
 * Builds a lookup of a text object's CGTransform entries, sorted by code position, so callers can
 * find which transform, if any, sits at a given global character offset.
 */
package org.zallero.converter;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.zallero.core.basicStructure.pageObj.layer.block.TextObject;
import org.zallero.core.text.CT_CGTransform;

/**
 * CGTransformMap
 */
public class CGTransformMap {

    List<CT_CGTransform> data;


    private CGTransformMap() {
    }

    /**
     * 创建CGTransform Map
     *
     * @param textObject 文字对象
     */
    public CGTransformMap(TextObject textObject) {
        // Entries with no code position are set to 0 on the original objects before sorting. The
        // sort is stable, so ties keep their source order.
        data = textObject.getCGTransforms().stream()
                .filter(item -> {
                    if (item.getCodePosition() == null) {
                        item.setCodePosition(0);
                    }
                    return true;
                })
                .sorted(Comparator.comparingInt(CT_CGTransform::getCodePosition))
                .collect(Collectors.toCollection(LinkedList::new));
    }

    /**
     * 获取全局索引处的CT_CGTransform
     *
     * @param globalOffset 全局索引
     * @return 该索引处的CT_CGTransform，不存在时返回null
     */
    public CT_CGTransform get(int globalOffset) {
        if (globalOffset < 0) {
            return null;
        }
        CT_CGTransform res = null;
        // The scan never stops early, so when several entries share the offset, the last one in
        // sorted order is returned.
        for (CT_CGTransform datum : data) {
            if (datum.getCodePosition() == globalOffset) {
                res = datum;
            }
        }
        return res;
    }
}
