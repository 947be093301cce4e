/*
 * Closes the current subpath as a stateless singleton segment; it carries no end point of its own,
 * so both coordinates are reported as NaN.
 */
package org.zallero.converter.pdf.model;

/**
 * 闭合路径：将当前子路径首尾相连，新建一段从子路径最后一点到子路径起点的直线。
 * <p>
 * 对应 PDF 操作符 {@code h}。
 */
public final class ClosePath implements PathSegment {

    /** 单例 */
    public static final ClosePath INSTANCE = new ClosePath();

    private ClosePath() {
    }

    @Override
    public double getEndX() {
        return Double.NaN;
    }

    @Override
    public double getEndY() {
        return Double.NaN;
    }

    @Override
    public String toString() {
        return "h";
    }
}
