/*
 * Static helpers shared by the model classes for reading and placing child elements. child and
 * children return typed views, reusing children already of the requested class and wrapping others
 * with the given constructor. set removes same-name children and then delegates to add, which
 * inserts before the first child whose name is in the after list so the standard child order is
 * kept.
 */
package org.zallero.core.pageDescription;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.zallero.core.OFDElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * 模型元素的子元素读写工具
 */
public final class Elems {

    private Elems() {
    }

    /**
     * 取第一个指定本地名的子元素：已是该类型则返回其本身，否则复制包装
     *
     * @param parent 父元素
     * @param name   本地名
     * @param type   类型
     * @param wrap   包装构造器
     * @return 子元素；不存在则 null
     */
    public static <T extends Element> T child(Element parent, String name, Class<T> type, Function<Element, T> wrap) {
        Element e = parent.element(name);
        if (e == null) {
            return null;
        }
        // An element already of the requested class is returned as the same object instead of
        // being wrapped again.
        return type.isInstance(e) ? type.cast(e) : wrap.apply(e);
    }

    /**
     * 取全部指定本地名的子元素（文档顺序），包装规则同 {@link #child}
     *
     * @return 列表，从不为 null
     */
    public static <T extends Element> List<T> children(Element parent, String name, Class<T> type, Function<Element, T> wrap) {
        List<T> res = new ArrayList<>();
        for (Element e : parent.elements(name)) {
            res.add(type.isInstance(e) ? type.cast(e) : wrap.apply(e));
        }
        return res;
    }

    /**
     * 设置单值子元素：删除同名旧元素，将 child 插入到第一个名为 after 之一的子元素之前（按标准的子元素顺序），
     * 没有则追加到末尾
     *
     * @param parent 父元素
     * @param child  子元素（原实例加入）
     * @param after  标准中排在其后的子元素本地名
     */
    public static void set(Element parent, Element child, String... after) {
        for (Element e : parent.elements(child.getName())) {
            parent.remove(e);
        }
        add(parent, child, after);
    }

    /**
     * 加入子元素（不删除同名元素），位置规则同 {@link #set}
     */
    public static void add(Element parent, Element child, String... after) {
        List<String> names = Arrays.asList(after);
        // The search runs over all content nodes, text included, so the index is a content index.
        // With content [text, Clips, StrokeColor] and after {StrokeColor}, the child goes in at
        // index 2, directly before StrokeColor.
        List<Node> content = parent.content();
        for (int i = 0; i < content.size(); i++) {
            if (content.get(i) instanceof Element && names.contains(((Element) content.get(i)).getName())) {
                content.add(i, child);
                return;
            }
        }
        // If no listed name is found, or after is empty, the child is appended at the end.
        parent.add(child);
    }

    /**
     * 将元素改名（本地名，位于 OFD 命名空间）
     *
     * @param e    元素
     * @param name 新本地名
     */
    public static void rename(Element e, String name) {
        e.setQName(QName.get(name, OFDElement.OFD_NAMESPACE));
    }
}
