package org.zallero.converter.style;

/**
 * 继承作用域层级
 */
public enum StyleScopeKind {
    /**
     * 文档级
     */
    DOCUMENT,
    /**
     * 图层
     */
    LAYER,
    /**
     * 页块
     */
    PAGEBLOCK,
    /**
     * 复合对象
     */
    COMPOSITE,
    /**
     * 注释
     */
    ANNOTATION,
    /**
     * 图元对象
     */
    OBJECT
}
