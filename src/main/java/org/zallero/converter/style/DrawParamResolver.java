/*
 * Folds a DrawParam and its Relative ancestors into one ResolvedStyle. resolve walks outward from
 * the given ID through the caller's lookup and stops at a missing ID, a repeated ID or the depth
 * limit. It then replays the collected layers from the farthest ancestor inward via apply, which
 * converts each attribute with the small parsers and layers it with ResolvedStyle.derive. Results
 * of fully walked chains go into a per-instance cache. Missing IDs are remembered so each one is
 * logged once; both collections are plain hash structures that persist across calls.
 */
package org.zallero.converter.style;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * 绘制参数（DrawParam）解析器
 * <p>
 * 将 DrawParam 引用链（含 {@code Relative} 祖先继承）折叠为 {@link ResolvedStyle}。
 * <p>
 * 绘制参数与颜色的数据访问通过 {@link DrawParamLookup} 由调用方提供。
 * <p>
 * 解析结果以 DrawParam ID 缓存；缓存非线程安全，实例不应跨线程共享。
 */
public class DrawParamResolver {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 祖先链最大深度（超出即截断）
     */
    public static final int DEFAULT_MAX_DEPTH = 16;

    /**
     * DrawParam 数据查询接口
     */
    public interface DrawParamLookup {

        /**
         * 按 ID 获取注册在案的绘制参数
         *
         * @param drawParamId 绘制参数 ID
         * @return 命中返回 {@link CT_DrawParam}；未命中返回 {@code null}
         */
        CT_DrawParam getDrawParam(String drawParamId);

        /**
         * 将 OFD 颜色解析为 AWT 颜色
         *
         * @param ctColor OFD 颜色结构
         * @return 命中返回 {@link Color}；无法解析返回 {@code null}
         */
        Color toColor(CT_Color ctColor);
    }

    /**
     * DrawParam 数据查询实现
     */
    private final DrawParamLookup lookup;

    /**
     * 已解析的样式缓存（DrawParam ID -> 解析后样式）
     */
    private final Map<String, ResolvedStyle> cache = new HashMap<>();

    /**
     * 已告警的缺失引用 ID（同一缺失 ID 只告警一次）
     */
    private final Set<String> reportedMissing = new HashSet<>();

    /**
     * 构造解析器
     *
     * @param lookup DrawParam 数据查询实现
     */
    public DrawParamResolver(DrawParamLookup lookup) {
        this.lookup = lookup;
    }

    /**
     * 解析绘制参数引用，展开其 {@code Relative} 祖先继承链
     * <p>
     * 继承链自最远祖先折叠到自身：每一层仅以其显式出现的属性覆盖上层。
     *
     * @param drawParamId 绘制参数 ID引用；为空返回 {@code null}
     * @return 折叠后的样式；引用不存在返回 {@code null}
     */
    public ResolvedStyle resolve(ST_RefID drawParamId) {
        if (drawParamId == null) {
            return null;
        }
        // idOf returns null when the reference carries no ID, so such a reference resolves to null
        // just like a null argument.
        String id = idOf(drawParamId);
        if (id == null) {
            return null;
        }
        // Only chains walked to their end are cached; a hit skips both the lookups and the fold,
        // and repeated calls return the same instance.
        ResolvedStyle cached = cache.get(id);
        if (cached != null) {
            return cached;
        }
        // 自身 → 祖先的采集链
        List<CT_DrawParam> chain = new ArrayList<>(4);
        Set<String> visited = new HashSet<>();
        String cur = id;
        // Set to false by any stop other than reaching a parameter with no Relative; only while it
        // stays true is the result cached.
        boolean complete = true;
        while (cur != null) {
            if (visited.contains(cur)) {
                logger.warn("绘制参数 Relative 链存在环引用，已截断：{} -> {}", visited, cur);
                complete = false;
                break;
            }
            // Checked before the lookup, so at most 16 parameters are collected: a chain of 17
            // distinct IDs folds the 16 nearest and logs a warning.
            if (visited.size() >= DEFAULT_MAX_DEPTH) {
                logger.warn("绘制参数 Relative 链深度超过 {}，已截断：{}", DEFAULT_MAX_DEPTH, visited);
                complete = false;
                break;
            }
            CT_DrawParam param = lookup.getDrawParam(cur);
            if (param == null) {
                // 缺失引用：每个 ID 只告警一次，并中断
                if (reportedMissing.add(cur)) {
                    logger.warn("绘制参数引用不存在：ID={}", cur);
                }
                complete = false;
                break;
            }
            // An ID is marked visited only after its lookup succeeds, so for A→B→A the chain is
            // [A, B], the cycle is logged, and folding still runs on those two.
            visited.add(cur);
            chain.add(param);
            cur = param.getRelative() == null ? null : idOf(param.getRelative());
        }
        // Empty only when the very first ID is missing; a break further along keeps the partial
        // chain and returns its fold.
        if (chain.isEmpty()) {
            return null;
        }
        // 从最远祖先折叠到自身，子级逐属性覆盖
        ResolvedStyle style = null;
        // chain[0] is the requested parameter, so counting down starts at the farthest ancestor;
        // e.g. A(LineWidth=2) with Relative B(LineWidth=1, Cap=Round) gives width 1 and Round
        // after B, then width 2 and Round after A.
        for (int i = chain.size() - 1; i >= 0; i--) {
            style = apply(chain.get(i), style);
        }
        if (complete) {
            // 断链结果不入缓存
            cache.put(id, style);
        }
        return style;
    }

    /**
     * 将单层绘制参数叠加到（已折叠的）父级样式之上
     */
    private ResolvedStyle apply(CT_DrawParam param, ResolvedStyle parent) {
        // 无父级时以默认样式起步
        ResolvedStyle base = parent == null
                ? new ResolvedStyle(StyleResolver.DEFAULT_LINE_WIDTH, LineCapStyle.BUTT, LineJoinStyle.MITER,
                StyleResolver.DEFAULT_MITER_LIMIT, 0, new double[0], null, null, false, false, 1.0d)
                : parent;
        // Each parser returns null for an absent or unparseable value, and derive keeps the
        // parent's value for every null, so only valid explicit attributes override; fill and
        // stroke switches are passed as null, so both stay at the default base's false.
        return base.derive(
                numeric(param.attributeValue("LineWidth")),
                capOf(param.attributeValue("Cap")),
                joinOf(param.attributeValue("Join")),
                numeric(param.attributeValue("MiterLimit")),
                numeric(param.attributeValue("DashOffset")),
                dashPatternOf(param.attributeValue("DashPattern")),
                colorOf(param.getFillColor()),
                colorOf(param.getStrokeColor()),
                null, null,
                alphaOf(param.attributeValue("Alpha"))
        );
    }

    /**
     * 解析数值属性；非法值告警并返回 null（不阻塞）
     */
    private Double numeric(String value) {
        // Blank and invalid text both yield null, which derive treats as inherit, not as zero.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("绘制参数数值非法：{}", value);
            return null;
        }
    }

    /**
     * {@code Alpha} 取值（0-255）→ 透明度（0.0-1.0）；非法值告警后忽略
     */
    private Double alphaOf(String value) {
        // Divides by 255 and clamps to [0,1]: "128" gives about 0.502, "300" gives 1.0, "-5" gives
        // 0.0.
        Double a = numeric(value);
        return a == null ? null : Math.max(0d, Math.min(1d, a / 255d));
    }

    private LineCapStyle capOf(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Maps by enum name: the OFD cap type's name, upper-cased, must equal a LineCapStyle
            // constant; a lookup failure or a name with no match is caught, logged and treated as
            // absent.
            return LineCapStyle.valueOf(LineCapType.getInstance(value).name().toUpperCase());
        } catch (Exception e) {
            logger.warn("绘制参数线端点样式非法：{}", value);
            return null;
        }
    }

    private LineJoinStyle joinOf(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Same name-matching rule as capOf, applied against LineJoinStyle.
            return LineJoinStyle.valueOf(LineJoinType.getInstance(value).name().toUpperCase());
        } catch (Exception e) {
            logger.warn("绘制参数线条连接样式非法：{}", value);
            return null;
        }
    }

    private double[] dashPatternOf(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            List<String> items = ST_Array.getInstance(value).getArray();
            double[] pattern = new double[items.size()];
            for (int i = 0; i < items.size(); i++) {
                // One unparseable item discards the whole pattern; if the array yields no items,
                // the result is a non-null empty array, which overrides an inherited dash with a
                // solid line.
                pattern[i] = Double.parseDouble(items.get(i).trim());
            }
            return pattern;
        } catch (Exception e) {
            logger.warn("绘制参数虚线样式非法：{}", value);
            return null;
        }
    }

    private Integer colorOf(CT_Color ctColor) {
        if (ctColor == null) {
            return null;
        }
        Color color = lookup.toColor(ctColor);
        // Masks off the alpha byte, so an ARGB of 0xFF336699 becomes 0x336699; opacity comes only
        // from the Alpha attribute.
        return color == null ? null : color.getRGB() & 0xFFFFFF;
    }

    private String idOf(ST_RefID refID) {
        if (refID == null) {
            return null;
        }
        try {
            // If getRefId throws, the reference's own toString is used as the ID; a null inner ID
            // still maps to null.
            ST_ID id = refID.getRefId();
            return id == null ? null : id.toString();
        } catch (Exception e) {
            return refID.toString();
        }
    }
}
