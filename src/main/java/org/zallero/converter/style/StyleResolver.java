package org.zallero.converter.style;

import java.awt.Color;

import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.color.color.CT_Color;

/**
 * 继承式样式解析器：将 {@link StyleScope} 链按层折叠为 {@link ResolvedStyle}。
 * <p>
 * DrawParam 引用由 {@link DrawParamResolver} 解析，颜色通过
 * {@link DrawParamResolver.DrawParamLookup} 转换。
 * <ul>
 *     <li>layer、object：DrawParam 的线式与颜色均覆盖父级</li>
 *     <li>其余作用域：DrawParam 仅覆盖线式</li>
 * </ul>
 */
public class StyleResolver {

    /**
     * 默认线宽：0.353mm
     */
    public static final double DEFAULT_LINE_WIDTH = 0.353;
    /**
     * 默认尖角长度比：3.528
     */
    public static final double DEFAULT_MITER_LIMIT = 3.528;
    /**
     * 默认描边颜色：#000000 黑色
     */
    public static final int DEFAULT_STROKE_COLOR = 0x000000;

    private final DrawParamResolver drawParamResolver;
    private final DrawParamResolver.DrawParamLookup colorLookup;

    /**
     * colorLookup converts only the explicit colors passed to resolve. DrawParam colors go through
     * the lookup held by drawParamResolver.
     */
    public StyleResolver(DrawParamResolver drawParamResolver, DrawParamResolver.DrawParamLookup colorLookup) {
        this.drawParamResolver = drawParamResolver;
        this.colorLookup = colorLookup;
    }

    /**
     * 折叠作用域链，返回该作用域的有效样式
     *
     * @param scope 作用域；为空返回文档默认样式
     * @return 折叠后的有效样式
     */
    public ResolvedStyle resolveScope(StyleScope scope) {
        if (scope == null) {
            return documentDefault();
        }
        // Recurses to the root first, so folding runs outward-in. Depth equals the chain length,
        // and nothing is cached at this level.
        ResolvedStyle parent = resolveScope(scope.getParent());
        ResolvedStyle style = resolveWithDrawParam(parent, scope.getDrawParamId(), scope.getKind());
        // Inline is applied after DrawParam so that inline wins within the same scope.
        if (scope.getInline() != null) {
            style = applyTo(style, scope.getInline());
        }
        return style;
    }

    /**
     * 以 DrawParam 引用折叠父级样式
     *
     * @param parent      已折叠的父级样式
     * @param drawParamId 绘制参数 ID引用；无法解析时返回 parent
     * @param kind        当前作用域层级
     * @return 折叠后的样式
     */
    private ResolvedStyle resolveWithDrawParam(ResolvedStyle parent, ST_RefID drawParamId, StyleScopeKind kind) {
        ResolvedStyle patch = drawParamResolver.resolve(drawParamId);
        if (patch == null) {
            // A missing, cyclic or unreadable reference leaves the parent unchanged.
            return parent;
        }
        // Layer / Object：线式与颜色一并覆盖
        if (kind == StyleScopeKind.LAYER || kind == StyleScopeKind.OBJECT) {
            // applyTo copies colors and line style but never the fill/stroke switches or alpha.
            return applyTo(parent, patch);
        }
        // 其余作用域：仅覆盖线式，不改颜色、填充/描边开关与透明度
        return parent.derive(patch.getLineWidth(), patch.getLineCap(), patch.getLineJoin(),
                patch.getMiterLimit(), patch.getDashOffset(), patch.getDashPattern(),
                null, null, null, null, null);
    }

    /**
     * 某一基本图形类型的缺省样式
     * <p>
     * 文本：填充开、填充黑色；路径：描边开、描边黑色；其余：填充与描边均关闭。
     *
     * @param type 基本图形类型
     * @return 该类型的基线样式
     */
    public ResolvedStyle kindDefault(GraphicUnitType type) {
        if (type == GraphicUnitType.TEXT) {
            // 文本：填充开，填充色黑
            return new ResolvedStyle(DEFAULT_LINE_WIDTH, LineCapStyle.BUTT, LineJoinStyle.MITER, DEFAULT_MITER_LIMIT, 0, new double[0],
                    DEFAULT_STROKE_COLOR, null, true, false, 1d);
        }
        if (type == GraphicUnitType.PATH) {
            // 路径：描边开，描边色黑
            return new ResolvedStyle(DEFAULT_LINE_WIDTH, LineCapStyle.BUTT, LineJoinStyle.MITER, DEFAULT_MITER_LIMIT, 0, new double[0],
                    null, DEFAULT_STROKE_COLOR, false, true, 1d);
        }
        // 图像/复合：不缺省填充/描边。
        return new ResolvedStyle(DEFAULT_LINE_WIDTH, LineCapStyle.BUTT, LineJoinStyle.MITER, DEFAULT_MITER_LIMIT, 0, new double[0],
                null, null, false, false, 1d);
    }

    /**
     * 解析基本图形的生效样式
     *
     * @param scope       所在作用域；为空时使用文档默认样式
     * @param type        基本图形类型（决定缺省值）
     * @param fillAttr    显式填充开关；null 时取类型缺省
     * @param strokeAttr  显式描边开关；null 时取类型缺省
     * @param fillColor   显式填充色；null 时沿用继承色
     * @param strokeColor 显式描边色；null 时沿用继承色
     * @param alpha       透明度（0.0-1.0）；null 时为 1.0
     * @return 生效样式
     */
    public ResolvedStyle resolve(StyleScope scope, GraphicUnitType type, Boolean fillAttr, Boolean strokeAttr, CT_Color fillColor, CT_Color strokeColor, Double alpha) {
        return resolve(scope, type, fillAttr, strokeAttr, fillColor, strokeColor, alpha, false);
    }

    /**
     * 解析基本图形的生效样式
     *
     * @param scope           所在作用域；为空时使用文档默认样式
     * @param type            基本图形类型（决定缺省值）
     * @param fillAttr        显式填充开关；null 时取类型缺省
     * @param strokeAttr      显式描边开关；null 时取类型缺省
     * @param fillColor       显式填充色；null 时沿用继承色
     * @param strokeColor     显式描边色；null 时沿用继承色
     * @param alpha           透明度（0.0-1.0）；null 时为 1.0
     * @param fillUnsupported 为 true 时不设置填充色
     * @return 生效样式
     */
    public ResolvedStyle resolve(StyleScope scope, GraphicUnitType type, Boolean fillAttr, Boolean strokeAttr, CT_Color fillColor, CT_Color strokeColor, Double alpha, boolean fillUnsupported) {
        // The type default decides the switches. The scope chain contributes line style and
        // inherited colors only.
        ResolvedStyle kindDefault = kindDefault(type);
        ResolvedStyle inherited = resolveScope(scope);

        // 填充/描边开关：显式声明优先，否则取类型缺省
        Boolean fill = fillAttr == null ? kindDefault.isFill() : fillAttr;
        Boolean stroke = strokeAttr == null ? kindDefault.isStroke() : strokeAttr;

        // 颜色：显式声明色 > 继承色 > 类型缺省
        Integer ownFill = toRgb(fillColor);
        Integer ownStroke = toRgb(strokeColor);

        // Fill color priority is explicit, then inherited, then type default. For example, a PATH
        // with nothing set ends with a null fill color.
        Integer fcolor = ownFill != null ? ownFill : inherited.getFillColor();
        if (fcolor == null) {
            fcolor = kindDefault.getFillColor();
        }
        // 文字缺失填充色时回落为黑色
        if (fcolor == null && type == GraphicUnitType.TEXT) {
            fcolor = DEFAULT_STROKE_COLOR;
        }

        // 不支持填充时清除填充色
        if (fillUnsupported) fcolor = null;

        // 描边色兜底：类型缺省，否则黑色
        Integer scolor = ownStroke != null ? ownStroke : inherited.getStrokeColor();
        // The stroke color is never null on return; every type falls back to black.
        if (scolor == null) {
            scolor = kindDefault.getStrokeColor() != null ? kindDefault.getStrokeColor() : DEFAULT_STROKE_COLOR;
        }

        // 透明度：未指定时不透明
        Double aval = (alpha == null) ? Double.valueOf(1d) : alpha;

        // The line values are passed back unchanged, so only colors, switches and alpha differ
        // from inherited.
        return inherited.derive(
                inherited.getLineWidth(),
                inherited.getLineCap(),
                inherited.getLineJoin(),
                inherited.getMiterLimit(),
                inherited.getDashOffset(),
                inherited.getDashPattern(),
                fcolor,
                scolor,
                fill,
                stroke,
                aval);
    }

    /**
     * Root of every scope chain: black stroke color, no fill color, both switches off.
     */
    public ResolvedStyle documentDefault() {
        return new ResolvedStyle(DEFAULT_LINE_WIDTH, LineCapStyle.BUTT, LineJoinStyle.MITER, DEFAULT_MITER_LIMIT, 0, new double[0],
                null, DEFAULT_STROKE_COLOR, false, false, 1d);
    }

    /**
     * 在父级已折叠样式之上叠加上层样式的线式与颜色
     */
    private ResolvedStyle applyTo(ResolvedStyle parent, ResolvedStyle inline) {
        // A null inline returns the parent instance itself.
        if (inline == null) {
            return parent;
        }
        // 填充/描边开关与透明度不叠加
        return parent.derive(
                inline.getLineWidth(),
                inline.getLineCap(),
                inline.getLineJoin(),
                inline.getMiterLimit(),
                inline.getDashOffset(),
                inline.getDashPattern(),
                inline.getFillColor(),
                inline.getStrokeColor(),
                null, null,
                null
        );
    }

    /**
     * OFD 颜色转 RGB(不含 alpha)
     */
    private Integer toRgb(CT_Color ctColor) {
        if (ctColor == null) {
            return null;
        }
        Color color = colorLookup.toColor(ctColor);
        // Masks off the alpha byte, for example 0x80FF0000 becomes 0xFF0000.
        return color == null ? null : color.getRGB() & 0xFFFFFF;
    }
}
