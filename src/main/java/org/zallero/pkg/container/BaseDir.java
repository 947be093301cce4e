/*
 * Base for directory objects that pair a disk path with the matching path inside the package.
 * Subclasses derive child directories by appending the same name to both. Files are written
 * straight to disk through putFile and putXml.
 */
package org.zallero.pkg.container;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 包内目录基类：每个目录对象对应磁盘上的一个真实目录，文件即时写入。
 */
abstract class BaseDir {

    /** 磁盘上的目录 */
    protected final Path dir;
    /** 包内绝对路径，如 /Doc_0/Res；根目录为空串 */
    protected final String loc;

    BaseDir(Path dir, String loc) {
        this.dir = dir;
        this.loc = loc;
    }

    /**
     * @return 目录在文件系统中的绝对路径
     */
    public String getSysAbsPath() {
        return dir.toAbsolutePath().toString();
    }

    /**
     * 写入（或替换）目录中的文件，所需上级目录一并创建。
     *
     * @param fileName 文件名，可含子路径（如 Pages/Page_0/Content.xml）
     * @param data     文件内容
     */
    public void putFile(String fileName, byte[] data) throws IOException {
        Path file = dir.resolve(fileName);
        // Parent folders are made first because Files.write fails when they are missing; folders
        // that already exist are left as they are.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /**
     * 以 UTF-8 写出 XML 文件（不缩进、不修剪文本，保留文字内容中的空白）。
     *
     * @param fileName 文件名，可含子路径
     * @param root     根元素
     */
    public void putXml(String fileName, Element root) throws IOException {
        Path file = dir.resolve(fileName);
        Files.createDirectories(file.getParent());
        OutputFormat format = new OutputFormat();
        format.setEncoding("UTF-8");
        try (OutputStream out = Files.newOutputStream(file)) {
            // The declaration is written by hand because XMLWriter.write(Element) outputs only the
            // element, with no document header.
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(root);
            // Flushing pushes the writer's buffered output into the stream before the try block
            // closes it.
            writer.flush();
        }
    }
}
