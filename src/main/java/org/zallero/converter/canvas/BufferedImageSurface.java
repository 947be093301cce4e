/*
 * Backs a canvas surface with an in-memory ARGB image, so whatever is drawn through its graphics
 * can later be read back pixel by pixel from that same image.
 */
package org.zallero.converter.canvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * 基于 ARGB BufferedImage 的绘制面，像素可读回。
 */
public class BufferedImageSurface extends CanvasSurface {

    private final BufferedImage image;

    /**
     * @param width      宽（像素）
     * @param height     高（像素）
     * @param background 背景色；为 null 时保持全透明
     */
    public BufferedImageSurface(int width, int height, Color background) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent, so
        // the fill is needed only for a background colour.
        if (background != null) {
            Graphics2D g = image.createGraphics();
            g.setColor(background);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
    }

    /** 背后的图片本身（非副本）。 */
    public BufferedImage getImage() {
        return image;
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public Graphics2D createGraphics() {
        // Each call returns a new Graphics2D over the same pixels, so drawing done through any of
        // them shows up in getImage.
        return image.createGraphics();
    }

    @Override
    public void flush() {
        image.flush();
    }
}
