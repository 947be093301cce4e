package org.zallero.converter.export;

/**
 * 索引基准
 */
public enum IndexBase
{
    /**
     * OFD 页码
     * <p>
     * 含义：当调用  export(n)，n表示的是OFD页码
     */
    PAGE,
    /**
     * 顺序索引
     * <p>
     * 含义：当调用export(n)，n表示的是导出文件的顺序
     */
    SEQUENCE
}
