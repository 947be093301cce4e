package org.zallero.converter.pdf.render;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.model.DashPattern;
import org.zallero.converter.pdf.model.LineCap;
import org.zallero.converter.pdf.model.LineJoin;
import org.zallero.converter.pdf.model.StrokeStyle;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.color.color.CT_Color;
import org.zallero.core.pageDescription.drawParam.CT_DrawParam;
import org.zallero.core.pageDescription.drawParam.LineCapType;
import org.zallero.core.pageDescription.drawParam.LineJoinType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 绘制参数（{@link CT_DrawParam}）解析器。
 *
 * <p>支持按 ID 查找，并沿 <b>Relative</b> 链递归累积。链计算结果会被缓存，
 * 每个 ID 仅计算一次。</p>
 *
 * <p>线程安全：缓存使用 {@link ConcurrentHashMap}。</p>
 *
 * <p><b>Relative 链规则</b>：</p>
 * <pre>
 * effective = DEFAULT
 * for ref in reverse(chain):   // 最远的 Relative 先应用，被引用的参数最后应用（覆盖其 Relative）
 *     effective = applyDrawParam(effective, get(ref))
 * </pre>
 */
public final class GraphicsStateResolver {

    private static final Logger logger = LoggerFactory.getLogger(GraphicsStateResolver.class);

    /**
     * Relative 链最大深度。
     */
    public static final int MAX_RELATIVE_DEPTH = 32;

    /**
     * 绘制参数 ID 查找函数式接口（获取解析后的原始 DrawParam）。
     */
    @FunctionalInterface
    public interface DrawParamLookup {
        /**
         * 按 ID 获取原始绘制参数。
         *
         * @param id 绘制参数 ID（不可为 null）
         * @return 命中返回 {@link CT_DrawParam}，不存在返回 null
         */
        CT_DrawParam getDrawParam(String id);
    }

    /**
     * 按 ID 获取原始绘制参数。
     *
     * @param id 绘制参数 ID
     * @return 命中返回 {@link CT_DrawParam}，未提供或不存在返回 null
     */
    public CT_DrawParam getDrawParam(String id) {
        return lookup == null ? null : lookup.getDrawParam(id);
    }


    private final DrawParamLookup lookup;
    /** 链式累积结果缓存 */
    private final ConcurrentHashMap<String, EffectiveDrawParam> chainCache = new ConcurrentHashMap<>();
    /** 去重日志 */
    private final java.util.Set<String> reported = ConcurrentHashMap.newKeySet();

    /**
     * 构造解析器。
     *
     * @param lookup 绘制参数查找函数式接口
     */
    public GraphicsStateResolver(DrawParamLookup lookup) {
        if (lookup == null) {
            throw new IllegalArgumentException("绘制参数查找函数不能为空");
        }
        this.lookup = lookup;
    }

    /** 返回解析器名。 */
    public String getName() {
        return "GraphicsStateResolver";
    }

    /**
     * 根据 DrawParam ID 解析有效绘制参数。
     *
     * <p>沿 Relative 链累积，被引用的参数覆盖其 Relative 参数。ID 为空时返回 {@link EffectiveDrawParam#defaults()}。</p>
     *
     * @param ref 绘制参数引用（可 null）
     * @return 解析结果（永不为 null）
     */
    public EffectiveDrawParam resolve(ST_RefID ref) {
        String id = idOf(ref);
        if (id == null) {
            return EffectiveDrawParam.defaults();
        }
        // Results are cached per ID for the life of the resolver, so later changes behind the
        // lookup are not seen for IDs already resolved. Sharing one instance across threads relies
        // on EffectiveDrawParam being immutable. resolveChain runs inside computeIfAbsent, so the
        // lookup must not call resolve on this same resolver.
        return chainCache.computeIfAbsent(id, this::resolveChain);
    }

    /**
     * 直接套用一份绘制参数数据到默认值上（不走 ID 链）。
     *
     * @param param 绘制参数（null 返回默认）
     * @return 新的有效绘制参数
     */
    public EffectiveDrawParam resolve(CT_DrawParam param) {
        if (param == null) {
            return EffectiveDrawParam.defaults();
        }
        return apply(param, EffectiveDrawParam.defaults());
    }

    /**
     * 将路径线宽、线端、连接、斜接限制、虚线、透明度等独立属性作为最深继承层套用到基底状态。
     *
     * @param base      当前有效状态（缺省为默认值）
     * @param lineWidth 路径线宽属性
     * @param cap       路径线端属性
     * @param join      路径线连接属性
     * @param miter     路径斜接限制属性
     * @param dash      路径虚线属性
     * @param alpha     路径透明度属性
     * @return 应用路径自身继承层后的新状态
     */
    public EffectiveDrawParam applyUnitAttributes(EffectiveDrawParam base,
                                                  Double lineWidth,
                                                  LineCapType cap,
                                                  LineJoinType join,
                                                  Double miter,
                                                  ST_Array dash,
                                                  Integer alpha) {
        EffectiveDrawParam from = base == null ? EffectiveDrawParam.defaults() : base;
        // 颜色传 null，表示不覆盖基底上的填充/描边颜色。
        return from.override(
                legalLength(lineWidth),
                capOf(cap),
                joinOf(join),
                legalMiter(miter),
                dashOf(dash),
                clampAlpha(alpha),
                null,
                null);
    }

    /**
     * 转换为 PDF 用 {@link StrokeStyle}，长度按 mm→pt 系数 2.8346 缩放。
     *
     * @param param 有效绘制参数
     * @return pt 单位的线型
     */
    public static StrokeStyle toStrokeStyle(EffectiveDrawParam param) {
        // 2.8346 is about 72 / 25.4 pt per mm. For example, the default width of 0.353 mm becomes
        // about 1.0 pt.
        return toStrokeStyle(param, CoordSystem.CONTENT_MM_TO_PT);
    }

    /**
     * 转换为 PDF 用 {@link StrokeStyle}：把 mm 宽度/虚线按给定缩放转为 PDF pt。
     *
     * @param param      有效绘制参数
     * @param ctmScale   单位缩放（mm→pt）；非正或 NaN 时按 1 处理
     * @return pt 单位的 PDF 线型
     */
    public static StrokeStyle toStrokeStyle(EffectiveDrawParam param, double ctmScale) {
        if (param == null) {
            throw new IllegalArgumentException("绘制参数不能为空");
        }
        // A non-positive or NaN scale uses 1, which leaves lengths in mm.
        double scale = ctmScale > 0 && !Double.isNaN(ctmScale) ? ctmScale : 1d;
        double[] dashes = param.getDashPattern().getDashArray();
        double[] inPt = new double[dashes.length];
        for (int i = 0; i < dashes.length; i++) {
            inPt[i] = dashes[i] * scale;
        }
        // The phase is scaled with the dashes, so [3, 2] mm becomes about [8.50, 5.67] pt. The
        // miter limit is passed on unscaled.
        DashPattern dashInPt = new DashPattern(inPt, param.getDashPattern().getDashPhase() * scale);
        return new StrokeStyle(
                param.getLineWidthMm() * scale,
                param.getLineCap(),
                param.getLineJoin(),
                param.getMiterLimit(),
                dashInPt);
    }

    /**
     * 沿 Relative 链累积参数。
     *
     * @param id 起点 id
     * @return 累积结果（环或深度超限时按已取得的链计算）
     */
    private EffectiveDrawParam resolveChain(String id) {
        List<CT_DrawParam> chain = chainOf(id);
        // 从链尾（最远的 Relative）向链首（起点参数）应用，使起点参数的字段覆盖其 Relative。
        EffectiveDrawParam result = EffectiveDrawParam.defaults();
        // Index 0 is the starting parameter. Walking from the end applies it last, so its fields
        // override those of its Relative ancestors.
        for (int i = chain.size() - 1; i >= 0; i--) {
            result = apply(chain.get(i), result);
        }
        return result;
    }

    /**
     * 在父有效状态上继续跟随当前参数的 Relative 链。
     *
     * @param parent 父绘制层有效状态
     * @param ref    当前参数引用
     * @return 当前参数继承后的状态
     */
    public EffectiveDrawParam resolveInherited(EffectiveDrawParam parent, ST_RefID ref) {
        EffectiveDrawParam base = parent == null ? EffectiveDrawParam.defaults() : parent;
        String id = idOf(ref);
        if (id == null) {
            return base;
        }
        // This result is not cached, unlike resolve(ST_RefID), because it depends on the parent
        // state.
        List<CT_DrawParam> chain = chainOf(id);
        EffectiveDrawParam result = base;
        for (int i = chain.size() - 1; i >= 0; i--) {
            result = apply(chain.get(i), result);
        }
        return result;
    }

    /**
     * @param id 起点 DrawParam ID
     * @return 从起点沿 Relative 跟随得到的链（起点在前）
     */
    private List<CT_DrawParam> chainOf(String id) {
        // 深度上限与环防护
        List<CT_DrawParam> chain = new ArrayList<>(4);
        java.util.Set<String> visited = new HashSet<>();
        String current = id;
        while (current != null) {
            // A repeated ID ends the walk before it is added again. For A -> B -> A the chain is
            // [A, B].
            if (!visited.add(current)) {
                warn("drawparam-cycle", "绘制参数 Relative 链存在环引用，已截断：" + visited + " -> " + current);
                break;
            }
            // The size is checked after adding the current ID, so the 33rd ID stops the walk, and
            // the chain never holds more than MAX_RELATIVE_DEPTH parameters.
            if (visited.size() > MAX_RELATIVE_DEPTH) {
                warn("drawparam-depth", "绘制参数 Relative 链深度超过 " + MAX_RELATIVE_DEPTH + "，已截断：" + id);
                break;
            }
            CT_DrawParam param = lookup.getDrawParam(current);
            if (param == null) {
                // The key includes the ID, so each missing ID is logged once. Cycle and depth
                // warnings use fixed keys, so only the first of each kind is logged per resolver.
                warn("drawparam-missing-" + current, "绘制参数引用不存在：ID=" + current);
                break;
            }
            chain.add(param);
            current = idOf(param.getRelative());
        }
        return chain;
    }

    /**
     * 把单份 {@link CT_DrawParam} 的字段叠加到基参数上，返回新实例。
     *
     * @param param 当前一层绘制参数数据
     * @param base  当前已累积的有效参数
     * @return 叠加后的新实例
     */
    private EffectiveDrawParam apply(CT_DrawParam param, EffectiveDrawParam base) {
        // Attributes that are empty, unparsable or out of range turn into null, which means
        // "inherit" rather than "reset to default".
        CT_Color fill = param.getFillColor();
        return base.override(
                legalLength(attributeLength(param, "LineWidth")),
                capOf(capValue(param.attributeValue("Cap"))),
                joinOf(joinValue(param.attributeValue("Join"))),
                legalMiter(attributeLength(param, "MiterLimit")),
                dashOf(param.getDashPattern()),
                // 透明度不从 DrawParam 读取，null 表示沿用基值。
                null,
                fill,
                param.getStrokeColor()
        );
    }

    /** 读取 DrawParam 的长度类独立属性；缺省或非法时返回 {@code null} 表示沿用上一层。 */
    private static Double attributeLength(CT_DrawParam param, String attrName) {
        String text = param.attributeValue(attrName);
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // parseDouble accepts "NaN" and "Infinity", so non-finite results are rejected here.
            double value = Double.parseDouble(text.trim());
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static LineCapType capValue(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // An unknown cap name throws and is mapped to null, which means the cap is inherited
            // instead of aborting the page.
            return LineCapType.getInstance(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LineJoinType joinValue(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return LineJoinType.getInstance(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Double legalLength(Double value) {
        // A zero line width is accepted and a negative one is dropped; legalMiter below also drops
        // zero.
        return value == null || !Double.isFinite(value) || value < 0 ? null : value;
    }

    private static Double legalMiter(Double value) {
        return value == null || !Double.isFinite(value) || value <= 0 ? null : value;
    }

    private static LineCap capOf(LineCapType cap) {
        if (cap == null) {
            return null;
        }
        switch (cap) {
            case Round: return LineCap.ROUND;
            case Square: return LineCap.SQUARE;
            // Butt and any other value both map to BUTT.
            default: return LineCap.BUTT;
        }
    }

    private static LineJoin joinOf(LineJoinType join) {
        if (join == null) {
            return null;
        }
        switch (join) {
            case Round: return LineJoin.ROUND;
            case Bevel: return LineJoin.BEVEL;
            default: return LineJoin.MITER;
        }
    }

    /**
     * 把 {@link ST_Array} 虚线模式转为 {@link DashPattern}。
     * <p>
     * 对每个元素做防御性解析：能解析为非负数值则采用，否则（无法解析或负数）按 0 处理。
     */
    private static DashPattern dashOf(ST_Array dash) {
        if (dash == null || dash.size() == 0) {
            return null;
        }
        List<String> items = dash.getArray();
        double[] values = new double[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Double value = parseLength(items.get(i));
            values[i] = value == null || value < 0 ? 0 : value;
        }
        // Negative or unparsable elements become 0 instead of being removed, so the positions of
        // the remaining elements stay the same. For example, "3 -1 x" gives [3, 0, 0]. The phase
        // is always 0.
        return new DashPattern(values, 0);
    }

    /** 宽容解析虚线数组中的单个元素为长度；非法返回 null。 */
    private static Double parseLength(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            if (value.startsWith("#")) {
                // A leading # is read as a hexadecimal integer, so "#A" gives 10.0.
                return Double.valueOf(Integer.parseInt(value.substring(1), 16));
            }
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 透明度 clamp 到 0-255 区间。 */
    private static Integer clampAlpha(Integer alpha) {
        if (alpha == null) {
            return null;
        }
        int v = alpha;
        return Math.max(0, Math.min(255, v));
    }

    /** 从 ST_RefID 提取 String 形式的 ID（可 null）。 */
    static String idOf(ST_RefID ref) {
        if (ref == null) {
            return null;
        }
        try {
            ST_ID id = ref.getRefId();
            return id == null ? null : id.toString();
        } catch (RuntimeException e) {
            // If reading the ID throws, the reference's own text is used as the ID.
            return ref.toString();
        }
    }


    /** 去重 warn 工具方法。 */
    private void warn(String key, String message) {
        // Deduplication covers only this resolver instance, and the key set grows with every
        // distinct key.
        if (reported.add(key)) {
            logger.warn("[{}] {}", "OFD2PDF", message);
        }
    }
}
