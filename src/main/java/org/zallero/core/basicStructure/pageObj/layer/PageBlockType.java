package org.zallero.core.basicStructure.pageObj.layer;

/**
 * 页块标记：文字、路径、图像、复合对象与页块
 */
public interface PageBlockType {
}
