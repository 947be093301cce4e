/*
 * Holds the object ID and page box of one page. Both are final fields set by the constructor, and
 * the getters return them unchanged with no lookup or fallback.
 */
package org.zallero.reader;

import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_ID;

/**
 * 页面描述：逻辑顺序中一页的对象 ID 与页面盒
 */
public class PageInfo {

    private final ST_ID id;

    private final ST_Box size;

    /**
     * @param id   页面对象 ID
     * @param size 页面盒（毫米），宽高为正
     */
    public PageInfo(ST_ID id, ST_Box size) {
        this.id = id;
        this.size = size;
    }

    /**
     * @return 页面对象 ID
     */
    public ST_ID getId() {
        return id;
    }

    /**
     * 页面盒：页面自身 PhysicalBox，其次文档 PageArea，最后 A4
     *
     * @return 页面盒（毫米）
     */
    public ST_Box getSize() {
        return size;
    }
}
