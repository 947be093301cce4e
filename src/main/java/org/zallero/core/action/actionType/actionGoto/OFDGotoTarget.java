package org.zallero.core.action.actionType.actionGoto;

/**
 * ofd:Goto 跳转目标的标记接口：目标区域 CT_Dest 或书签 Bookmark
 */
public interface OFDGotoTarget {
}
