package org.zallero.converter.export;

import java.io.Closeable;
import java.io.IOException;

import org.zallero.converter.GeneralConvertException;

/**
 * OFD 导出器的公共约定。
 */
public interface OFDExporter extends Closeable {

    /**
     * 导出指定页面。
     *
     * @param indexes 从 0 起的页码；为 null 或空时导出全部页面
     * @throws GeneralConvertException 转换失败
     */
    void export(int... indexes) throws GeneralConvertException;

    /**
     * 完成导出并释放资源。
     *
     * @throws IOException 写出或释放失败
     */
    @Override
    void close() throws IOException;
}
