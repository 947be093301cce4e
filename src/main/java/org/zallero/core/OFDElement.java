/*
 * Base for OFD model elements. Each is a dom4j element that subclasses wrap with typed getters and
 * setters. A new element created by name goes into the ofd namespace. The Element constructor
 * copies an existing node, so the copy can be edited without touching the source tree.
 * getOFDElement returns children as OFDElement, wrapping plain dom4j children through that copying
 * constructor.
 */
package org.zallero.core;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;

import java.util.Arrays;
import java.util.List;

/**
 * OFD 元素基类
 * <p>
 * 所有 OFD 模型元素均为 dom4j 元素，位于 OFD 命名空间（前缀 ofd）。
 * 子类在其上提供类型化的属性与子元素访问。
 */
public class OFDElement extends DefaultElement {

    /**
     * OFD 命名空间 URI
     */
    public static final String OFD_NAMESPACE_URI = "http://www.ofdspec.org/2016";

    /**
     * OFD 命名空间，新建元素均位于其中
     */
    public static final Namespace OFD_NAMESPACE = new Namespace("ofd", OFD_NAMESPACE_URI);

    /**
     * 新建空元素 ofd:name
     *
     * @param name 元素本地名
     */
    public OFDElement(String name) {
        super(name, OFD_NAMESPACE);
    }

    /**
     * 复制包装：同名，复制全部属性与子节点，原元素不变
     *
     * @param proxy 被包装的元素
     */
    public OFDElement(Element proxy) {
        // Keeps the source's qualified name, so a copy stays in whatever namespace it was parsed
        // with, not necessarily OFD_NAMESPACE.
        super(proxy.getQName());
        appendAttributes(proxy);
        for (Node node : proxy.content()) {
            // Each child is cloned rather than moved, so the source element keeps its own content.
            add((Node) node.clone());
        }
    }

    /**
     * 获取第一个指定本地名的直接子元素
     *
     * @param name 本地名
     * @return 子元素；不存在则 null
     */
    public OFDElement getOFDElement(String name) {
        Element child = element(name);
        if (child == null) {
            return null;
        }
        // A wrapped child is a copy, so edits to it do not reach this tree. Children that are
        // already OFDElement are returned live.
        return child instanceof OFDElement ? (OFDElement) child : new OFDElement(child);
    }

    /**
     * 删除所有指定本地名的直接子元素
     *
     * @param names 本地名
     */
    public void removeOFDElemByNames(String... names) {
        List<String> list = Arrays.asList(names);
        for (Element e : elements()) {
            if (list.contains(e.getName())) {
                remove(e);
            }
        }
    }
}
