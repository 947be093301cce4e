/*
 * Maps locations inside an OFD package to files under the unpacked root directory, and keeps a
 * current directory so that relative locations resolve against the file that referred to them. cd
 * sets the current directory from a file location. save and restore push and pop it on a stack, so
 * a nested read can move it and then put it back. getFile and get turn a location into a Path or
 * into a mapped XML root element. The static resolve method is the shared pure step that every
 * path goes through. It folds '.', '..' and empty segments into one absolute package path.
 */
package org.zallero.reader;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.zallero.core.basicType.ST_Loc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

/**
 * 资源定位器：把 OFD 包内路径解析为工作目录中的文件
 * <p>
 * 绝对路径（以 / 开头）相对包根目录解析，相对路径相对当前目录解析；
 * 当前目录由 {@link OFDReader#cdDefaultDoc()} 改变，调用方以 {@link #save()}/{@link #restore()} 成对保护。
 */
public class ResourceLocator {

    /**
     * 工作目录（包根目录）
     */
    private final Path root;

    /**
     * 当前目录的包内绝对路径，以 / 结尾
     */
    private String current = "/";

    /**
     * Saved directories, last in first out. On an empty stack, restore throws
     * NoSuchElementException from ArrayDeque.pop, so every restore needs an earlier save.
     */
    private final Deque<String> stack = new ArrayDeque<>();

    /**
     * @param root 解压后的包根目录
     */
    public ResourceLocator(Path root) {
        this.root = root;
    }

    /**
     * 保存当前目录
     */
    public void save() {
        stack.push(current);
    }

    /**
     * 恢复最近一次保存的当前目录
     */
    public void restore() {
        current = stack.pop();
    }

    /**
     * 把当前目录切换到指定文件所在目录
     *
     * @param fileLoc 包内绝对文件路径，如 /Doc_0/Document.xml
     */
    void cd(String fileLoc) {
        // Resolving '.' keeps the part before the last slash, so /Doc_0/Document.xml gives /Doc_0.
        // The slash is then added back so that current always ends in /.
        current = resolve(fileLoc, ".") + "/";
    }

    /**
     * @param loc 包内路径
     * @return 文件路径（文件不一定存在）
     */
    public Path getFile(ST_Loc loc) {
        return getFile(loc.getLoc());
    }

    /**
     * 解析包内路径；相对路径在当前目录下不存在时，按包根目录解析
     * （调用方常传入以包根为基的路径，如 Doc_0/PublicRes.xml）。
     *
     * @param loc 包内路径
     * @return 文件路径（文件不一定存在）
     */
    public Path getFile(String loc) {
        Path file = toPath(resolve(current, loc));
        // Absolute locations never fall back to the root. A relative location that is missing
        // under current but present from the root returns the root form. In every other case the
        // path based on current is returned, even when it does not exist.
        if (!loc.startsWith("/") && !Files.exists(file)) {
            Path fromRoot = toPath(resolve("/", loc));
            if (Files.exists(fromRoot)) {
                return fromRoot;
            }
        }
        return file;
    }

    /**
     * 解析包内 XML 文件并映射其根元素，每次调用都重新解析
     *
     * @param loc    包内路径
     * @param mapper 根元素映射，如 {@code Res::new}
     * @param <T>    结果类型
     * @return 映射结果
     * @throws IOException       文件读取失败
     * @throws DocumentException XML 解析失败
     */
    public <T> T get(String loc, Function<Element, T> mapper) throws IOException, DocumentException {
        try (InputStream in = Files.newInputStream(getFile(loc))) {
            return mapper.apply(SAXReader.createDefault().read(in).getRootElement());
        }
    }

    private Path toPath(String absLoc) {
        // Drops the leading / so that Path.resolve treats the rest as relative to root and not as
        // an absolute file-system path.
        return root.resolve(absLoc.substring(1));
    }

    /**
     * 以文件路径为基解析包内路径，结果为规范化的包内绝对路径
     *
     * @param base 包内绝对路径；最后一个 / 之前为基准目录
     * @param loc  绝对路径，或相对基准目录的路径
     * @return 以 / 开头的包内路径
     */
    static String resolve(String base, String loc) {
        // Example: base /Doc_0/Pages/Page_0/Content.xml with loc ../../Res/a.png joins to
        // /Doc_0/Pages/Page_0/../../Res/a.png, which folds to /Doc_0/Res/a.png.
        String path = loc.startsWith("/") ? loc : base.substring(0, base.lastIndexOf('/') + 1) + loc;
        Deque<String> parts = new ArrayDeque<>();
        for (String s : path.split("/")) {
            if (s.equals("..")) {
                // A '..' with no parts left is ignored, because pollLast on an empty deque returns
                // null. The result therefore never climbs above the package root.
                parts.pollLast();
            } else if (!s.isEmpty() && !s.equals(".")) {
                parts.addLast(s);
            }
        }
        return "/" + String.join("/", parts);
    }
}
