package org.zallero.converter.pdf.render;

/**
 * 图像渲染器接口
 */
public interface ImageRenderer extends ContentRenderer
{
}
