package org.zallero.converter.pdf.model;

/**
 * 路径段。
 */
public interface PathSegment {

    /**
     * @return 路径段终点横坐标
     */
    double getEndX();

    /**
     * @return 路径段终点纵坐标
     */
    double getEndY();
}
