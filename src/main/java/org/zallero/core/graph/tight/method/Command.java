package org.zallero.core.graph.tight.method;

/**
 * 区域绘制命令标记
 */
public interface Command {
}
