/*
 * Marks an ofd:Sound element as an OFDAction so CT_Action can recognise it. It adds no accessors.
 */
package org.zallero.core.action.actionType;

import org.dom4j.Element;
import org.zallero.core.OFDElement;

/**
 * 播放音频动作 ofd:Sound（转换器不支持，仅按类型识别）
 */
public class Sound extends OFDElement implements OFDAction {

    public Sound() {
        super("Sound");
    }

    public Sound(Element proxy) {
        super(proxy);
    }
}
