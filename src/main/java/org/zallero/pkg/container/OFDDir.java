/*
 * Represents the package root on disk. It parses OFD.xml from that directory and hands out the
 * Doc_0 document directory, from which Res and Annots are reached.
 */
package org.zallero.pkg.container;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.zallero.core.basicStructure.ofd.OFD;

/**
 * OFD 包根目录：存放 OFD.xml 与 Doc_N 目录。
 * <p>
 * 读取时对应解压后的工作目录，写出时对应正在生成的包目录。
 */
public class OFDDir extends BaseDir {

    /**
     * @param packageRoot 包根目录（磁盘路径）
     */
    public OFDDir(Path packageRoot) {
        // The empty package path makes every child path start with a slash, such as /Doc_0.
        super(packageRoot, "");
    }

    /**
     * 解析包根目录下的 OFD.xml。
     *
     * @return OFD.xml 根元素
     */
    public OFD getOfd() throws IOException, DocumentException {
        try (InputStream in = Files.newInputStream(dir.resolve("OFD.xml"))) {
            return new OFD(SAXReader.createDefault().read(in).getRootElement());
        }
    }

    /**
     * @return 默认文档目录 Doc_0
     */
    public DocDir obtainDocDefault() {
        return new DocDir(dir.resolve("Doc_0"), loc + "/Doc_0");
    }
}
