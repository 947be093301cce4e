/*
 * Value holder that links one page's object ID string to the annotations read for that page. Both
 * fields are final, and the list is stored as given.
 */
package org.zallero.reader.model;

import org.zallero.core.annotation.pageannot.Annot;

import java.util.List;

/**
 * 一页的注释：页面 ID 与该页注释文件中的注释
 */
public class AnnotionEntity {

    private final String pageId;

    private final List<Annot> annots;

    /**
     * @param pageId 被注释页面的对象 ID
     * @param annots 注释列表
     */
    public AnnotionEntity(String pageId, List<Annot> annots) {
        this.pageId = pageId;
        this.annots = annots;
    }

    /**
     * @return 页面对象 ID 字符串，与 {@code getPageObjectId(n).toString()} 相同
     */
    public String getPageId() {
        return pageId;
    }

    /**
     * @return 注释列表
     */
    public List<Annot> getAnnots() {
        return annots;
    }
}
