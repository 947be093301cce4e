package org.zallero.converter.pdf.render;

/**
 * 图像资源数据源（OFD 视角）。
 *
 * <p>通过资源 ID 解析 ImageObject 引用的图像，取到图像字节流及其编码类型 /
 * 像素尺寸。</p>
 *
 * @see ImageResourceLoader
 */
public interface ImageSource {
    /**
     * 加载图像资源
     *
     * @param resourceId 资源 ID
     * @return 图像数据与编码类型；无法加载时可返回 {@code null}
     */
    ImageResourceLoader.ImageData load(String resourceId);
}
