/*
 * Derives the Annots and Res subdirectories of a document directory, keeping the disk path and
 * package path in step; nothing is created on disk here.
 */
package org.zallero.pkg.container;

import java.nio.file.Path;

/**
 * 文档目录 Doc_N。
 */
public class DocDir extends BaseDir {

    DocDir(Path dir, String loc) {
        super(dir, loc);
    }

    /**
     * @return 注释目录 Annots
     */
    public AnnotsDir obtainAnnots() {
        return new AnnotsDir(dir.resolve("Annots"), loc + "/Annots");
    }

    /**
     * @return 资源目录 Res
     */
    public ResDir obtainRes() {
        return new ResDir(dir.resolve("Res"), loc + "/Res");
    }
}
