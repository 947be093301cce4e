/*
 * Static helper for creating ARGB canvases. The private constructor prevents instances.
 */
package org.zallero.reader.tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * 图像工具
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * 创建画布
     *
     * @param width   宽度像素
     * @param height  高度像素
     * @param isStamp 是否印章：印章为全透明背景，否则为白色背景
     * @return 画布
     */
    public static BufferedImage createImage(int width, int height, boolean isStamp) {
        // A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent. The
        // stamp case therefore needs no fill.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (!isStamp) {
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        return image;
    }
}
