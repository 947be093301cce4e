package org.zallero.converter.pdf.render;

/**
 * 页面渲染器接口
 */
public interface PageRenderer {

    /**
     * 渲染器名称，仅用于日志输出，便于诊断。
     *
     * @return 默认返回 "PageRenderer"
     */
    default String getName() {
        // Implementations can override this to tell renderers apart in logs.
        return "PageRenderer";
    }
}
