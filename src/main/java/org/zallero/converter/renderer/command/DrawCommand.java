package org.zallero.converter.renderer.command;

/**
 * 显示列表中的绘制命令基类。
 */
public abstract class DrawCommand {

    /** 无绘制区域。 */
    protected static final double[][] NO_BOUNDS = new double[0][];

    /**
     * 本命令涉及的点 {x, y}，用于计算显示列表的边界。
     *
     * @return 点数组；无绘制区域时返回 {@link #NO_BOUNDS}
     */
    public abstract double[][] getBounds();
}
