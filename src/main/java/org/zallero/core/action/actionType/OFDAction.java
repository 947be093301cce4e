package org.zallero.core.action.actionType;

/**
 * ofd:Action 中具体动作的标记接口（Goto、URI、GotoA、Sound、Movie）
 */
public interface OFDAction {
}
