package org.zallero.converter.pdf.textobj;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.dom4j.Element;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_ID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字体登记与 GID 待改写管理。
 *
 * <p>
 * <strong>1. 字体登记</strong>——{@link #register(PDFont, PDPage)} 用
 * {@code Function<PDFont, ST_ID>} 回调登记字体，结果按字体缓存。
 *
 * <p>
 * <strong>2. GID 待改写</strong>——{@link #trackGid(PDFont, Element, ST_Array)} 暂存
 * "GID 列表 + Glyphs 元素"对，之后由 {@link #resolvePendingGids()} 经 {@link GidResolver}
 * 批量改写元素文本中的 GID。
 */
final class PdfTextFonts {

    private static final Logger logger = LoggerFactory.getLogger(PdfTextFonts.class);

    /** 字体登记回调。 */
    private final Function<PDFont, ST_ID> fontRegistrar;

    /**
     * 注释字体登记回调：按本段用到的 unicode 集合登记字体；未设置时回落 {@link #register}。
     */
    private final BiFunction<PDFont, Set<Integer>, ST_ID> annotationFontRegistrar;

    /** 字形使用登记回调。 */
    private final OfdPageDrawer.GlyphUsageRegistrar glyphRegistrar;

    /** GID 改写回调；为 null 时不追踪、不改写。 */
    private final GidResolver gidResolver;

    /** 字体级缓存，命中时跳过重复登记。 */
    private final Map<PDFont, ST_ID> cache = new ConcurrentHashMap<>();

    @FunctionalInterface
    interface OfdGidResolver extends GidResolver {
    }

    /**
     * 一条待改写记录：Glyphs 元素（弱引用）及其 GID 列表。
     */
    static final class PendingGid {
        /**
         * 弱引用，避免待改写表强持有 dom4j 节点。
         */
        private final WeakReference<Element> glyphsElement;
        /** 写入元素时的 GID 列表。 */
        private final ST_Array pdfGids;

        PendingGid(Element glyphsElement, ST_Array pdfGids) {
            this.glyphsElement = new WeakReference<>(glyphsElement);
            this.pdfGids = pdfGids;
        }
    }

    /**
     * 待改写 GID 表：PDFont → 一组 {GID 列表, Glyphs 元素引用}。 改写完成后清空。
     */
    private final Map<PDFont, java.util.List<PendingGid>> pending = Collections
            .synchronizedMap(new WeakHashMap<>());

    /**
     * 不带注释字体登记回调的构造。
     */
    PdfTextFonts(Function<PDFont, ST_ID> fontRegistrar,
            OfdPageDrawer.GlyphUsageRegistrar glyphRegistrar, GidResolver gidResolver) {
        this(fontRegistrar, null, glyphRegistrar, gidResolver);
    }

    /**
     * 全量构造（含注释字体登记回调 {@link #annotationFontRegistrar}）。
     */
    PdfTextFonts(Function<PDFont, ST_ID> fontRegistrar,
            BiFunction<PDFont, Set<Integer>, ST_ID> annotationFontRegistrar,
            OfdPageDrawer.GlyphUsageRegistrar glyphRegistrar, GidResolver gidResolver) {
        this.fontRegistrar = fontRegistrar;
        this.annotationFontRegistrar = annotationFontRegistrar;
        this.glyphRegistrar = glyphRegistrar;
        this.gidResolver = gidResolver;
    }

    /**
     * 注释字体登记：未配置注释登记回调时回落 {@link #register}。
     *
     * @param font PDFont
     * @param usedUnicodes 本段用到的 unicode
     * @return ST_ID，失败返 null
     */
    ST_ID registerAnnotationFont(PDFont font, Set<Integer> usedUnicodes) {
        if (font == null) {
            return null;
        }
        if (annotationFontRegistrar == null) {
            // Falls back with a null page, which register does not read. usedUnicodes is dropped
            // and the font-level cache applies. Results of annotationFontRegistrar itself are not
            // cached.
            return register(font, null);
        }
        try {
            return annotationFontRegistrar.apply(font, usedUnicodes);
        } catch (RuntimeException e) {
            logger.debug("注释字体登记失败：{}", PdfFontHelper.fontName(font), e);
            return null;
        }
    }

    // --------------------------------------------------------------- 字体登记

    /**
     * 登记字体（已登记时返回缓存 ST_ID）。登记失败时返回 null，非 null 结果才缓存。
     *
     * @param font PDFont
     * @param page 当前页（当前未使用）
     * @return ST_ID，失败返 null
     */
    ST_ID register(PDFont font, PDPage page) {
        if (font == null || fontRegistrar == null) {
            return null;
        }
        // Lookup and put are separate steps, so concurrent first calls for the same font can each
        // invoke fontRegistrar. The last result stored wins.
        ST_ID cached = cache.get(font);
        if (cached != null) {
            return cached;
        }
        try {
            ST_ID id = fontRegistrar.apply(font);
            // A null result is not cached, so a font whose registration failed is tried again on
            // its next use.
            if (id != null) {
                cache.put(font, id);
            }
            return id;
        } catch (RuntimeException e) {
            logger.debug("字体登记失败：{}", PdfFontHelper.fontName(font), e);
            return null;
        }
    }

    // --------------------------------------------------------------- GID 待改写

    /**
     * 把一次字形使用交给 glyphRegistrar 登记；未设置时忽略。
     */
    void use(PDFont font, int code, int gid, int unicode) {
        if (glyphRegistrar == null) {
            return;
        }
        glyphRegistrar.register(font, code, gid, unicode);
    }

    /**
     * 把 Glyphs 元素 + 它的 GID 列表加入待改写队列，之后由 {@link #resolvePendingGids()} 批量改写。
     * 字体、元素或 gidResolver 为 null 时不入队。
     */
    void trackGid(PDFont font, Element glyphsElement, ST_Array pdfGids) {
        if (font == null || glyphsElement == null || gidResolver == null) {
            return;
        }
        // The map is synchronized on itself, so holding its monitor excludes other map calls. The
        // record is added under that monitor too, so a resolve pass that clears the map cannot
        // run between fetching the list and adding to it.
        synchronized (pending) {
            java.util.List<PendingGid> list = pending.get(font);
            if (list == null) {
                list = new java.util.ArrayList<>(64);
                pending.put(font, list);
            }
            // The list is a plain ArrayList guarded by its own monitor, the same one
            // resolvePendingGids holds while reading it.
            synchronized (list) {
                list.add(new PendingGid(glyphsElement, pdfGids));
            }
        }
    }

    /**
     * 是否还有待改写的 GID。
     */
    boolean hasPendingGids() {
        // This can turn true without a resolve pass, because WeakHashMap drops entries for fonts
        // that are no longer reachable.
        return !pending.isEmpty();
    }

    /**
     * 用 gidResolver 改写所有待改写元素的 GID 文本，之后清空待改写表。
     * 只有至少一个 GID 变化的元素才会被重写。
     *
     * @return 被重写元素的 GID 总数
     */
    int resolvePendingGids() {
        if (gidResolver == null || pending.isEmpty()) {
            return 0;
        }
        int changed = 0;
        // Iterating a Collections.synchronizedMap view requires holding the map's monitor. This
        // also keeps trackGid from adding fonts until the pass is done.
        synchronized (pending) {
            for (Map.Entry<PDFont, java.util.List<PendingGid>> entry : pending.entrySet()) {
                PDFont font = entry.getKey();
                java.util.List<PendingGid> items = entry.getValue();
                synchronized (items) {
                    for (PendingGid item : items) {
                        Element el = item.glyphsElement.get();
                        if (el == null) {
                            // 元素已被回收，跳过
                            continue;
                        }
                        java.util.List<String> parts = new java.util.ArrayList<>();
                        boolean localChanged = false;
                        // The text is rebuilt from the recorded pdfGids, not from the element's
                        // current text. Example: "3 7 9" with 7 resolving to 12 becomes "3 12 9"
                        // and adds 3 to changed, since every token of a changed element counts.
                        for (String token : item.pdfGids.toString().split("\\s+")) {
                            if (token.isEmpty()) {
                                continue;
                            }
                            int gid;
                            try {
                                gid = Integer.parseInt(token);
                            } catch (NumberFormatException nfe) {
                                // 非数字内容原样保留
                                parts.add(token);
                                continue;
                            }
                            int real = gidResolver.resolve(font, gid);
                            if (real != gid) {
                                localChanged = true;
                            }
                            parts.add(String.valueOf(real));
                        }
                        if (localChanged) {
                            el.setText(String.join(" ", parts));
                            changed += parts.size();
                        }
                    }
                }
            }
            // Cleared once all fonts are done. Records whose element was already collected are
            // dropped with the rest.
            pending.clear();
        }
        logger.debug("CGTransform GID 改写完成：{} 个", changed);
        return changed;
    }

    /**
     * 单个 GID 的改写查询；未设置 gidResolver 时原样返回。
     */
    int resolveGid(PDFont font, int pdfGid) {
        return gidResolver == null ? pdfGid : gidResolver.resolve(font, pdfGid);
    }

}
