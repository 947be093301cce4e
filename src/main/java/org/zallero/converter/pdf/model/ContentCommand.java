package org.zallero.converter.pdf.model;

/**
 * 渲染内容命令的公共接口。
 */
public interface ContentCommand {

    /** 取命令执行所在坐标空间 */
    CoordSpace getCoordSpace();
}
