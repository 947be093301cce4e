/*
 * Exposes a resource directory's package-absolute path as an ST_Loc, for example /Doc_0/Res.
 */
package org.zallero.pkg.container;

import java.nio.file.Path;

import org.zallero.core.basicType.ST_Loc;

/**
 * 资源目录 Doc_N/Res。
 */
public class ResDir extends BaseDir {

    ResDir(Path dir, String loc) {
        super(dir, loc);
    }

    /**
     * @return 目录的包内绝对路径，如 /Doc_0/Res
     */
    public ST_Loc getAbsLoc() {
        return new ST_Loc(loc);
    }
}
