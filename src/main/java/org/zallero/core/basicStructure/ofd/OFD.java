/*
 * Wraps the package root element and returns its document entries, either the first one or one
 * chosen by index; both build the full list of DocBody objects on every call.
 */
package org.zallero.core.basicStructure.ofd;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.pageDescription.Elems;

import java.util.List;

/**
 * 文件入口根节点 ofd:OFD（OFD.xml）
 */
public class OFD extends OFDElement {

    public OFD() {
        super("OFD");
    }

    public OFD(Element proxy) {
        super(proxy);
    }

    /**
     * @return 第一个 ofd:DocBody；无则 null
     */
    public DocBody getDocBody() {
        List<DocBody> list = Elems.children(this, "DocBody", DocBody.class, DocBody::new);
        // Taking index 0 only when the list is non-empty turns a missing entry into null instead
        // of an exception.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @param index 序号，从 0 开始
     * @return 指定的 ofd:DocBody
     * @throws IndexOutOfBoundsException 不存在该序号
     */
    public DocBody getDocBody(int index) {
        return Elems.children(this, "DocBody", DocBody.class, DocBody::new).get(index);
    }
}
