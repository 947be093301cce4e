/*
 * Wraps one template page's parsed content in its own type. The page is set once by the
 * constructor.
 */
package org.zallero.reader.model;

import org.zallero.core.basicStructure.pageObj.Page;

/**
 * 模板页
 */
public class TemplatePageEntity {

    private final Page page;

    /**
     * @param page 模板页内容
     */
    public TemplatePageEntity(Page page) {
        this.page = page;
    }

    /**
     * @return 模板页内容
     */
    public Page getPage() {
        return page;
    }
}
