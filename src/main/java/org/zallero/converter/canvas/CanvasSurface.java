/*
 * Abstract drawing target that reports its pixel size, hands out Graphics2D objects and can be
 * flushed; create always returns a BufferedImage-backed surface.
 */
package org.zallero.converter.canvas;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * 绘制目标抽象，默认实现基于 BufferedImage。
 */
public abstract class CanvasSurface {

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Graphics2D createGraphics();

    public static CanvasSurface create(int width, int height, Color background) {
        return new BufferedImageSurface(width, height, background);
    }

    public abstract void flush();
}
