/*
 * Writes one page's Annotation.xml into an annotation page directory, creating the directory if
 * needed through putXml.
 */
package org.zallero.pkg.container;

import java.io.IOException;
import java.nio.file.Path;

import org.zallero.core.annotation.pageannot.PageAnnot;

/**
 * 注释分页目录 Annots/Page_N。
 */
public class PageDir extends BaseDir {

    PageDir(Path dir, String loc) {
        super(dir, loc);
    }

    /**
     * 写出页面注释文件 Annotation.xml。
     *
     * @param pageAnnot 页面注释
     */
    public void setPageAnnot(PageAnnot pageAnnot) throws IOException {
        putXml("Annotation.xml", pageAnnot);
    }
}
