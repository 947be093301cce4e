package org.zallero.core.pageDescription.color.color;

/**
 * 颜色族标记：底纹、轴向渐变、径向渐变
 */
public interface ColorClusterType {
}
