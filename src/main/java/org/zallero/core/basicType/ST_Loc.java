/*
 * Holds a path text unchanged and resolves other paths against it.
 */
package org.zallero.core.basicType;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 包内路径（以 "/" 开头为绝对路径，否则为相对路径）
 */
public class ST_Loc {

    private final String loc;

    /**
     * @param loc 路径文本，原样保存（也可为操作系统绝对路径）
     */
    public ST_Loc(String loc) {
        this.loc = loc;
    }

    /**
     * @param text 路径文本
     * @return 路径；null 或空白时为 null
     */
    public static ST_Loc getInstance(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        return new ST_Loc(text.trim());
    }

    public String getLoc() {
        return loc;
    }

    /**
     * @return 最后一段（文件名）；没有时为 null
     */
    public String getFileName() {
        // With no '/' the whole text is the name; a trailing '/' or empty text gives null.
        String name = loc.substring(loc.lastIndexOf('/') + 1);
        return name.isEmpty() ? null : name;
    }

    /**
     * @return 所在目录："/Doc_0/PublicRes.xml" → "/Doc_0"；单段相对路径 → ""
     */
    public ST_Loc parentLoc() {
        int i = loc.lastIndexOf('/');
        // A path directly under the root, such as "/a.xml", gives "/".
        return new ST_Loc(i < 0 ? "" : i == 0 ? "/" : loc.substring(0, i));
    }

    /**
     * 以本路径为基准解析另一路径：绝对路径原样返回；本路径最后一段为文件（带扩展名）时相对其所在目录，
     * 否则相对本目录；结果规范化 "."、".." 与 "//"
     *
     * @param other 另一路径
     * @return 解析后的路径
     */
    public ST_Loc cat(ST_Loc other) {
        String o = other.getLoc();
        if (o.startsWith("/")) {
            return other;
        }
        String name = getFileName();
        // A last segment with a dot after its first character counts as a file, so ".x", or a name
        // without a dot, is taken as a directory.
        String base = name != null && name.lastIndexOf('.') > 0 ? parentLoc().getLoc() : loc;
        Deque<String> parts = new ArrayDeque<>();
        for (String seg : (base + "/" + o).split("/")) {
            if (seg.isEmpty() || ".".equals(seg)) {
                continue;
            }
            if ("..".equals(seg)) {
                // A ".." with nothing left to remove is dropped, so resolution never climbs above
                // the base's root.
                parts.pollLast();
            } else {
                parts.addLast(seg);
            }
        }
        // For example, "/Doc_0/Document.xml" with "Pages/Page_0/Content.xml" gives
        // "/Doc_0/Pages/Page_0/Content.xml", and a relative base gives a relative result.
        return new ST_Loc((base.startsWith("/") ? "/" : "") + String.join("/", parts));
    }

    /**
     * @param other 另一路径文本
     * @return 解析后的路径，同 {@link #cat(ST_Loc)}
     */
    public ST_Loc cat(String other) {
        return cat(new ST_Loc(other));
    }

    @Override
    public String toString() {
        return loc;
    }
}
