package org.zallero.converter.pdf.model;

/**
 * 坐标空间：用于标记本条命令所处的坐标空间。
 */
public enum CoordSpace {

    /** 页空间 */
    PAGE,

    /** 对象空间 */
    OBJECT
}
