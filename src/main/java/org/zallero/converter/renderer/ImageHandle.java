/*
 * Immutable pair of an integer id and an image, produced by Renderer.createImage. toString shows
 * the id and, when an image is present, its pixel size, e.g. "ImageHandle#7(640x480)".
 */
package org.zallero.converter.renderer;

import java.awt.image.BufferedImage;

/**
 * 已登记到渲染器的图片句柄。
 */
public final class ImageHandle {

    private final int id;
    private final BufferedImage image;

    /**
     * @param id    图片标识（图片的 identity hash，null 图片为 -1）
     * @param image 图片
     */
    public ImageHandle(int id, BufferedImage image) {
        this.id = id;
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }

    @Override
    public String toString() {
        return image == null ? "ImageHandle#" + id
                : "ImageHandle#" + id + "(" + image.getWidth() + "x" + image.getHeight() + ")";
    }
}
