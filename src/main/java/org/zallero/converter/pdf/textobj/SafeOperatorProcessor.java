/*
 * Wraps a native PDFBox operator so that any pending text run in the page drawer is flushed before
 * it runs, and text output is suspended while an operator not marked safe runs. The suspension
 * state that was in force before is restored afterwards. runSafely takes the delegate to run, and
 * a null delegate turns the call into a logged no-op.
 */
package org.zallero.converter.pdf.textobj;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.cos.COSBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 原生内容流算子安全包装。
 *
 * <p>执行原生算子前先刷新 drawer 中待输出的文字；非安全算子执行期间暂停文字输出，结束后恢复原状态。
 * 缺少原生算子时直接跳过。</p>
 */
abstract class SafeOperatorProcessor extends OperatorProcessor {

    private static final Logger logger = LoggerFactory.getLogger(SafeOperatorProcessor.class);

    private final String name;

    protected SafeOperatorProcessor(PDFStreamEngine engine, String name) {
        super(engine);
        this.name = name;
    }

    /**
     * Returns null when the engine context is not an OfdPageDrawer; runSafely then runs the
     * delegate without flushing or suspending text.
     */
    protected OfdPageDrawer drawer() {
        return getContext() instanceof OfdPageDrawer ? (OfdPageDrawer) getContext() : null;
    }

    protected void runSafely(Operator operator, List<COSBase> arguments, boolean safe,
                             OperatorProcessor delegate) throws IOException {
        OfdPageDrawer drawer = drawer();
        if (delegate == null) {
            logger.debug("缺少原生算子 {}，跳过", name);
            return;
        }
        // The earlier state is put back in the finally block, so an already suspended drawer stays
        // suspended, even if the delegate throws.
        boolean previous = false;
        if (drawer != null) {
            drawer.flushRun();
            previous = drawer.isTextSuspended();
            if (!safe) {
                // 非安全算子执行期间暂停文字输出
                drawer.setTextSuspended(true);
            }
        }
        try {
            delegate.process(operator, arguments);
        } finally {
            if (drawer != null) {
                drawer.setTextSuspended(previous);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }
}
