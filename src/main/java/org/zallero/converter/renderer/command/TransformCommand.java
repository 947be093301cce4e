/*
 * Wraps an affine transform as a draw command that runs in list order with the drawing commands;
 * the matrix is copied on construction and on each read, so no outside reference can alter a
 * queued command.
 */
package org.zallero.converter.renderer.command;

import java.awt.geom.AffineTransform;

/**
 * 坐标变换命令。
 * <p>
 * 变换本身作为对象进入命令列表，与其余绘制命令同序执行。
 */
public final class TransformCommand extends DrawCommand {

    private final AffineTransform transform;

    public TransformCommand(AffineTransform transform) {
        if (transform == null) {
            throw new IllegalArgumentException("变换不能为空");
        }
        // 防御式拷贝：调用方后续修改源矩阵不得影响已入列的命令
        this.transform = new AffineTransform(transform);
    }

    public AffineTransform getTransform() {
        return new AffineTransform(this.transform);
    }

    @Override
    public double[][] getBounds() {
        // 矩阵切换本身不直接绘制，无绘制区域
        return NO_BOUNDS;
    }

    @Override
    public String toString() {
        return "Transform" + transform;
    }
}
