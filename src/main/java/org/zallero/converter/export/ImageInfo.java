package org.zallero.converter.export;

import java.nio.file.Path;

/**
 * 被导出的图片信息类
 */
public class ImageInfo
{
    /**
     * 页码, 从0开始
     */
    private final int pageIndex;

    /**
     * 宽 单位:像素
     */
    private final int width;

    /**
     * 高 单位:像素
     */
    private final int height;

    /**
     * 旋转属性
     */
    private final int rotation;

    /**
     * 图片每毫米像素数（ 单位：pixel/mm ） 等于 dpi/25.4
     */
    private final double ppm;

    /**
     * 导出图片的路径
     */
    private final Path path;

    /**
     * 构造函数
     * @param pageIndex 页码, 从0开始
     * @param width     宽 单位:像素
     * @param height    高 单位:像素
     * @param rotation  旋转属性
     * @param ppm       图片每毫米像素数
     * @param path      导出图片的路径
     */
    public ImageInfo(int pageIndex, int width, int height, int rotation, double ppm, Path path)
    {
        // Values are stored as given and nothing is range-checked. ppm relates to dpi as dpi /
        // 25.4, so 300 dpi gives about 11.811.
        this.pageIndex = pageIndex;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.ppm = ppm;
        this.path = path;
    }

    /**
     * 获取页码, 从0开始
     * @return 页码, 从0开始
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * 获取宽 单位:像素
     * @return 宽 单位:像素
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * 获取高 单位:像素
     * @return 高 单位:像素
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * 获取旋转属性
     * @return 旋转属性
     */
    public int getRotation()
    {
        return rotation;
    }

    /**
     * 获取图片每毫米像素数
     * <p>单位：pixel/mm</p>
     * <p>dpi 计算方式：dpi = ppm * 25.4</p>
     * @return 图片每毫米像素数
     */
    public double getPpm()
    {
        // Multiply by 25.4 to get dpi back, for example 11.811 × 25.4 ≈ 300.
        return ppm;
    }

    /**
     * 获取导出图片的路径
     * @return 导出图片的路径
     */
    public Path getPath()
    {
        return path;
    }

    @Override
    public String toString()
    {
        // Width and height print as "WxH" and ppm prints with three decimals, so 300 dpi shows as
        // 11.811.
        return String.format("ImageInfo{" +
                "page=%d, %dx%d" +
                ", rotation=%d" +
                ", ppm=%.3f" +
                ", path=%s}",
                pageIndex, width, height,
                rotation, ppm, path);
    }
}
