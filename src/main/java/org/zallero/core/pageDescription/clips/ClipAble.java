package org.zallero.core.pageDescription.clips;

/**
 * 可作为裁剪区域几何的对象标记（CT_Path、CT_Text）
 */
public interface ClipAble {
}
