package org.zallero.converter.pdf.textobj;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把"PDF 文字 → OFD 文字对象"管线中的降级事件聚合为汇总 WARN 日志，避免重复日志泛滥。
 *
 * <p>
 * 聚合键为 {@code 原因 + 字体名 + 页码}——同一页同一字体的相同降级合并为一行并计数。
 *
 * <p>
 * 各方法均同步，可跨线程调用。
 */
public final class PdfTextWarningCollector {

    private static final Logger logger = LoggerFactory.getLogger(PdfTextWarningCollector.class);

    /** key="原因|字体|页码" → 命中次数 */
    private final Map<String, Integer> counters = new HashMap<>();

    /** key → 首次记录时的"原因|字体|页码"描述。 */
    private final Map<String, String> firstSeen = new HashMap<>();

    /**
     * 记录一次降级事件并累计计数。{@link #flush()} 时输出汇总。
     *
     * @param reason 降级原因
     * @param font 字体名，可为 {@code null}（记为 "unknown"）
     * @param page 页码
     */
    public synchronized void record(String reason, String font, int page) {
        // reason must not contain '|', because flush splits the key at the first two bars. Example
        // key: "missing|unknown|3" for a null or empty font name on page 3.
        String key = reason + '|' + (font == null || font.isEmpty() ? "unknown" : font)
                + '|' + page;
        counters.merge(key, 1, Integer::sum);
        firstSeen.putIfAbsent(key, reason + '|'
                + (font == null || font.isEmpty() ? "unknown" : font) + '|' + page);
    }

    /** 当前累计的聚合键数量。 */
    public synchronized int size() {
        return counters.size();
    }

    /**
     * 把当前累计的降级事件输出为汇总 WARN 日志，并清空计数。 连续调用不会重复输出。
     *
     * <p>
     * 消息格式为"PDF 文字对象化降级：原因={reason}，字体={font}，页码={page}，命中 {count} 次"。
     */
    public synchronized void flush() {
        if (counters.isEmpty()) {
            return;
        }
        // HashMap order is unspecified, so the summary lines come out in no fixed order.
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            String[] parts = e.getKey().split("\\|", 3);
            logger.warn("PDF 文字对象化降级：原因={}，字体={}，页码={}，命中 {} 次", parts[0], parts[1], parts[2], e.getValue());
        }
        counters.clear();
        firstSeen.clear();
    }
}
