/*
 * Marks an ofd:Movie element as an OFDAction so CT_Action can recognise it. No attributes or
 * children are read.
 */
package org.zallero.core.action.actionType.actionMovie;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.action.actionType.OFDAction;

/**
 * 播放视频动作 ofd:Movie（转换器不支持，仅按类型识别）
 */
public class Movie extends OFDElement implements OFDAction {

    public Movie() {
        super("Movie");
    }

    public Movie(Element proxy) {
        super(proxy);
    }
}
