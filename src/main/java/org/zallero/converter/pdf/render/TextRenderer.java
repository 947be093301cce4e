package org.zallero.converter.pdf.render;

/**
 * 文本渲染器接口
 */
public interface TextRenderer extends ContentRenderer {
}
