/*
 * Maps the annotation directory to disk. It hands out per-page subdirectories named Page_<index>
 * and reads or writes the Annotations.xml index in place. getAnnotations and setAnnotations form a
 * round trip, and a missing file reads as an empty index.
 */
package org.zallero.pkg.container;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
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
        // Index 2 gives disk path <dir>/Page_2 and package path <loc>/Page_2. No directory is
        // created here; putXml creates it when a file is written.
        return new PageDir(dir.resolve("Page_" + index), loc + "/Page_" + index);
    }

    /**
     * 读取已写出的注释索引 Annotations.xml。
     *
     * @return 注释索引；尚未写出时为空索引
     */
    public Annotations getAnnotations() throws IOException {
        Path file = dir.resolve("Annotations.xml");
        if (!Files.exists(file)) {
            return new Annotations();
        }
        // This reader parses the file written by setAnnotations, which passes through putXml
        // without indentation.
        SAXReader reader = SAXReader.createDefault();
        // 忽略上次缩进写出的空白，追加后重新缩进不累积空白
        reader.setMergeAdjacentText(true);
        reader.setStripWhitespaceText(true);
        try (InputStream in = Files.newInputStream(file)) {
            return new Annotations(reader.read(in).getRootElement());
        } catch (DocumentException e) {
            throw new IOException("注释索引解析失败：" + file, e);
        }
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
