package org.zallero.converter.pdf.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 结构映射组件的统一接口。
 *
 * <p>每个映射器负责将 OFD 协议对象映射为 PDF 中立表达（{@link PdfDestination}、
 * {@link PdfAction}、书签节点或字段定义列表），不直接依赖任何 PDFBox API，
 * 便于在无 PDF 写出的环境下完成单元测试。</p>
 *
 * <p>无法映射的条目被丢弃并通过返回值的
 * {@link Result#getWarnings()} 向上汇报。</p>
 */
public interface StructureMapper
{
    /**
     * 映射组件名称。
     *
     * @return 组件名称
     */
    String getName();

    /**
     * 结构映射的通用结果容器。
     *
     * @param <T> 映射产出对象类型（{@link PdfDestination}、{@link PdfAction}、书签节点或字段定义）
     */
    final class Result<T>
    {
        private final List<T> items;
        private final List<String> warnings;

        /**
         * @return 空映射结果（无产出、无告警）
         */
        public static <T> Result<T> empty()
        {
            // The constructor copies these into mutable lists, so warn still works on an empty
            // result.
            return new Result<>(Collections.emptyList(),
                    Collections.emptyList());
        }

        /**
         * @param items    映射产出对象
         * @param warnings 非法输入丢弃等情况对应的告警文本
         */
        public Result(Collection<? extends T> items,
                      Collection<String> warnings)
        {
            // The copies separate the result from the caller's collections. A null collection
            // throws a NullPointerException.
            this.items = new ArrayList<>(items);
            this.warnings = new ArrayList<>(warnings);
        }

        /**
         * @return 不可变的产出列表
         */
        public List<T> getItems()
        {
            return Collections.unmodifiableList(items);
        }

        /**
         * @return 不可变的告警列表
         */
        public List<String> getWarnings()
        {
            // This is a read-only view of the live list, so messages added later through warn also
            // appear in views already handed out.
            return Collections.unmodifiableList(warnings);
        }

        /**
         * @return 是否没有任何产出
         */
        public boolean isEmpty()
        {
            return items.isEmpty();
        }

        /**
         * 追加警告。
         *
         * @param message 警告文本，为空或空白时忽略
         * @return 自身，便于链式调用
         */
        public Result<T> warn(String message)
        {
            // Messages are stored untrimmed; only null or blank ones are skipped.
            if (message != null && !message.trim().isEmpty())
            {
                warnings.add(message);
            }
            return this;
        }
    }
}
