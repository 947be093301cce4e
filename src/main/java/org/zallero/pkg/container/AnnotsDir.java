package org.zallero.pkg.container;

import java.io.IOException;
import java.nio.file.Path;

import org.zallero.core.annotation.Annotations;

/**
 * 注释目录 Doc_N/Annots。
 */
public class AnnotsDir extends BaseDir {

    AnnotsDir(Path dir, String loc) {
        super(dir, loc);
    }

    /**
     * @param index 注释分页编号（0 起）
     * @return 注释分页目录 Page_index
     */
    public PageDir obtainByIndex(int index) {
        return new PageDir(dir.resolve("Page_" + index), loc + "/Page_" + index);
    }

    /**
     * 写出注释索引文件 Annotations.xml。
     *
     * @param annotations 注释索引
     */
    public void setAnnotations(Annotations annotations) throws IOException {
        putXml("Annotations.xml", annotations);
    }
}
