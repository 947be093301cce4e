/*
 * Drawing backend used page by page. beginPage sets the pixel size and resets the state stack,
 * drawing calls follow, and endPage resets clip, composite and transform. The path methods build
 * one current path that the no-Shape overloads of fill, stroke and clip consume, while the Shape
 * overloads work on their own shape. save and restore must be paired, since an unmatched restore
 * throws. multiplyAlpha narrows a running alpha, so 0.5 twice gives 0.25.
 */
package org.zallero.converter.renderer;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * 绘制后端抽象。
 *
 * <p>坐标为当前变换下的用户空间；变换为单位矩阵时即设备像素。
 * {@link #save()}/{@link #restore()} 保存与恢复变换、裁剪与透明度。</p>
 */
public interface Renderer extends AutoCloseable {

    /** 开始一页（像素尺寸），并重置状态栈。 */
    void beginPage(int widthPx, int heightPx);

    /** 结束当前页，复位裁剪、合成与变换。 */
    void endPage();

    /** 压栈保存变换、裁剪与透明度。 */
    void save();

    /** 出栈恢复；无对应 save 时抛出 IllegalStateException。 */
    void restore();

    /** 替换当前变换。 */
    void setTransform(AffineTransform transform);

    /** 在当前变换上叠加变换。 */
    void transform(AffineTransform transform);

    /** 在当前变换上叠加平移。 */
    void translate(double tx, double ty);

    /** 当前透明度乘以 alpha（截断到 [0,1]）。 */
    void multiplyAlpha(float alpha);

    /** 设置当前透明度（截断到 [0,1]）。 */
    void setAlpha(float alpha);

    /** 开始新路径。 */
    void beginPath();

    /**
     * Starts a subpath in current user space; each following segment continues from the point
     * where the previous one ended.
     */
    void moveTo(double x, double y);

    void lineTo(double x, double y);

    void quadraticCurveTo(double cpx, double cpy, double x, double y);

    /**
     * Both control points and the end point are user-space coordinates under the current
     * transform, like every other path call.
     */
    void cubicCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y);

    void rect(double x, double y, double width, double height);

    void closePath();

    /** 以当前路径与裁剪区求交。 */
    void clip(FillRule rule);

    /** 以给定形状与裁剪区求交。 */
    void clip(Shape shape, FillRule rule);

    /** 取消裁剪。 */
    void clearClip();

    /** 填充当前路径。 */
    void fill(DrawStyle style, ResolvedPaint paint, FillRule rule);

    /** 填充给定形状。 */
    void fill(Shape shape, DrawStyle style, ResolvedPaint paint, FillRule rule);

    /** 描边当前路径。 */
    void stroke(DrawStyle style, ResolvedPaint paint);

    /** 描边给定形状。 */
    void stroke(Shape shape, DrawStyle style, ResolvedPaint paint);

    /** 把图片包装为可绘制的句柄。 */
    ImageHandle createImage(BufferedImage image);

    /**
     * 绘制图片。
     *
     * @param image     图片
     * @param transform 图片像素空间 → 用户空间的变换
     * @param alpha     透明度
     * @param smoothing 是否插值平滑
     * @param mask      蒙版，可为 null
     * @param blend     混合模式
     */
    void drawImage(ImageHandle image, AffineTransform transform, float alpha, boolean smoothing,
                   ImageHandle mask, BlendMode blend);

    /** 把矩形区域清为透明。 */
    void clear(double x, double y, double width, double height);

    /** 释放渲染器，可重复调用。 */
    @Override
    void close();
}
