package org.zallero.converter.pdf.render;

import java.util.List;

import org.zallero.converter.pdf.model.ContentCommand;

/**
 * 内容渲染器接口：输入 OFD 对象与 {@link RenderContext}，输出有序的
 * {@link ContentCommand} 序列。
 */
public interface ContentRenderer {

    /**
     * @return 渲染器名字，用于日志 / 降级提示
     */
    String getName();

    /**
     * 渲染单个 OFD 对象。
     *
     * @param source OFD 对象
     * @param ctx    渲染上下文
     * @return 有序的内容指令
     */
    List<ContentCommand> render(Object source, RenderContext ctx);
}
