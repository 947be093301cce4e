package org.zallero.converter.pdf.render;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.pageDescription.color.color.CT_Color;
import org.zallero.core.pageDescription.color.color.Segment;
import org.zallero.core.pageDescription.color.colorSpace.BitsPerComponent;
import org.zallero.core.pageDescription.color.colorSpace.CT_ColorSpace;
import org.zallero.core.pageDescription.color.colorSpace.CV;
import org.zallero.core.pageDescription.color.colorSpace.OFDColorSpaceType;
import org.zallero.core.pageDescription.color.colorSpace.Palette;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OFD 颜色解析器：把 {@code CT_Color}（颜色值 + 颜色空间 + 透明度）解析为
 * 引擎内部 {@link PdfColor}。
 *
 * <ul>
 *   <li>颜色空间经 {@link ColorSpaceLookup} 按资源 ID 解析；缺失时按通道数量推断。</li>
 *   <li>声明了 {@code Profile} 的颜色空间按 Device 类型输出，记一次 WARN。</li>
 *   <li>颜色不可用（缺少通道值、索引越界、颜色空间缺失等）时返回 {@code null}
 *       而非抛异常，由调用方按“未指定颜色”处理。</li>
 * </ul>
 */
public final class ColorResolver {
    /** 日志记录器 */
    private static final Logger logger = LoggerFactory.getLogger(ColorResolver.class);

    /**
     * 颜色空间按资源 ID 查找。
     */
    @FunctionalInterface
    public interface ColorSpaceLookup {

        /**
         * @param resourceId 资源 ID 文本
         * @return 颜色空间；不存在时 {@code null}
         */
        CT_ColorSpace getColorSpace(String resourceId);
    }

    /**
     * 颜色空间解析器。
     *
     * @param lookup 颜色空间查找器，可为 {@code null}（此时不解析颜色空间引用）
     */
    public ColorResolver(ColorSpaceLookup lookup) {
        this.lookup = lookup;
    }

    /** 颜色空间查找器 */
    private final ColorSpaceLookup lookup;

    /**
     * 已报告过的降级条目（WARN 去重键）。
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    /**
     * 解析颜色。
     *
     * @param color OFD 颜色，允许为 {@code null}（返回 {@code null}，由调用方按
     *              “未指定颜色”处理）
     * @param usage 用途描述（如 {@code "文字填充色"}），仅写入 WARN 日志
     * @return 解析得到的颜色；声明了 {@code ColorByType}、通道缺失或
     *         索引越界等不可解析场景返回 {@code null}
     */
    public PdfColor resolve(CT_Color color, String usage) {
        if (color == null) {
            return null;
        }
        // ColorByType makes the whole color unspecified even when Value or Index is present.
        if (color.getColorByType() != null) {
            // ColorByType 不支持：按“未指定颜色”处理
            return null;
        }

        // 颜色空间（可能缺省：按通道数量推断）
        CT_ColorSpace colorSpace = colorSpace(color);
        OFDColorSpaceType type = colorSpaceType(color, colorSpace);

        // 取通道值：Index 优先（Palette 引用），否则直接用 Value
        ST_Array value = colorValue(color, colorSpace, usage);
        if (value == null || value.getArray() == null || value.getArray().isEmpty()) {
            warnOnce("empty:" + usage, "颜色缺少通道值（" + usage + "），按黑色处理");
            return null;
        }

        // The type fixes the channel count (GRAY 1, CMYK 4, otherwise 3). Values beyond it are
        // ignored, e.g. a fourth value on an RGB color.
        int componentCount = type == OFDColorSpaceType.GRAY ? 1 : type == OFDColorSpaceType.CMYK ? 4 : 3;
        List<String> all = value.getArray();
        if (colorSpace != null && colorSpace.getProfile() != null) {
            // ICC 配置按 Device 类型输出，记一次 WARN
            warnOnce("icc:" + usage,
                    "颜色空间引用 ICC 配置（" + usage + "），已按 Device " + type
                            + " 输出，存在色彩偏差（后续可升级为 ICCBased）");
        }
        if (all.size() < componentCount) {
            // 通道不足：缺失通道按 0 处理
            warnOnce("short:" + usage,
                    type + " 颜色通道不足 " + componentCount + " 个（" + usage + "），缺失通道按 0 处理");
        }
        // 整数通道值的满量程由颜色空间的 BitsPerComponent 决定
        int maxInt = maxChannelValue(colorSpace);
        float[] components = new float[componentCount];
        for (int i = 0; i < componentCount; i++) {
            components[i] = channel(i < all.size() ? all.get(i) : null, maxInt, usage);
        }
        // Alpha stays apart from the channels and is carried only as opacity.
        float opacity = opacity(color.getAlpha());
        return new PdfColor(midModelSpace(type), opacity, components);
    }

    /**
     * 解析渐变 {@code Segment} 颜色段的颜色：取其第一个子元素，按颜色克隆后交给
     * {@link #resolve} 解析；非颜色元素不支持，返回 {@code null}。
     *
     * @param segment 颜色段，可为 {@code null}（返回 {@code null}）
     * @param usage   用途描述，仅写入 WARN 日志
     * @return 解析得到的颜色；{@code null} 表示该段不染色
     */
    public PdfColor resolveSegmentColor(Segment segment, String usage) {
        if (segment == null) {
            return null;
        }
        List<Element> children = segment.elements();
        if (children.isEmpty()) {
            // Segment 缺少颜色：按不染色处理
            warnOnce("segment-empty:" + usage, usage + " 缺少颜色，按默认黑色处理");
            // Null means the segment is uncolored, and the caller decides the default.
            return null;
        }
        Element child = children.get(0);
        String childName = child.getQualifiedName();
        // A null name passes as a color. Because FillColor and StrokeColor also end in Color, the
        // last test is the one that decides.
        if (childName != null && !childName.endsWith("FillColor")
                && !childName.endsWith("StrokeColor")
                && !childName.endsWith("Color")) {
            // 非颜色元素：不支持，不染色
            warnOnce("segment-cluster:" + usage,
                    usage + " 使用了颜色族（" + childName + "），渐变内嵌渐变不受支持，按默认黑色处理");
            return null;
        }
        // The clone keeps the segment's own child from being handed to the new CT_Color.
        Element copy = (Element) child.clone();
        return resolve(new CT_Color(copy), usage);
    }

    /**
     * 解析颜色并合成透明度：颜色自身 {@code Alpha} 与调用点 alpha 相乘。
     *
     * @param color     OFD 颜色（{@code null} 返回 {@code null}）
     * @param unitAlpha 调用点 alpha（0~255，{@code null} 视为不透明）
     * @param usage     用途描述
     * @return 合成透明度后的颜色；颜色不可解析时 {@code null}
     */
    public PdfColor resolve(CT_Color color, Integer unitAlpha, String usage) {
        PdfColor base = resolve(color, usage);
        if (base == null) {
            return null;
        }
        float unit = opacity(unitAlpha);
        // Opacities multiply: color alpha 128 with unit alpha 255 gives about 0.502, and both at
        // 128 give about 0.252.
        return base.withOpacity(base.getOpacity() * unit);
    }

    // ----------------------------------------------------------
    // 透明度
    // ----------------------------------------------------------

    /**
     * 颜色自身 alpha 与调用点 unitAlpha（0~255）相乘后的透明度（0~1）。
     */
    public static float compositeOpacity(Integer colorAlpha, Integer unitAlpha) {
        return opacity(colorAlpha) * opacity(unitAlpha);
    }

    /**
     * 颜色的透明度。
     *
     * @param color 颜色（{@code null} 返回 1.0）
     * @return 颜色透明度，0~1
     */
    public static float colorOpacity(PdfColor color) {
        return color == null ? 1f : color.getOpacity();
    }

    /** OFD alpha 整数（0~255）→ PDF 透明度（0~1）；{@code null} 为 1，越界截断到 [0,255]。 */
    public static float opacity(Integer alpha0to255) {
        if (alpha0to255 == null) {
            return 1f;
        }
        // Clamped before dividing, so 300 gives 1.0 and −5 gives 0.0.
        int v = Math.max(0, Math.min(255, alpha0to255));
        return v / 255f;
    }

    // ----------------------------------------------------------
    // 颜色空间解析
    // ----------------------------------------------------------

    /** OFD 颜色空间类型 → 引擎中间模型颜色空间（alpha 由 opacity 单独承载）。 */
    private static PdfColor.ColorSpace midModelSpace(OFDColorSpaceType type) {
        if (type == OFDColorSpaceType.GRAY) {
            return PdfColor.ColorSpace.GRAY;
        }
        if (type == OFDColorSpaceType.CMYK) {
            return PdfColor.ColorSpace.CMYK;
        }
        return PdfColor.ColorSpace.RGB;
    }

    /** 解析颜色引用的颜色空间；无引用或查无此项时 {@code null}（按通道数量推断）。 */
    private CT_ColorSpace colorSpace(CT_Color color) {
        ST_RefID ref = color.getColorSpace();
        // Without a lookup every ColorSpace reference is ignored and the type is inferred from the
        // values.
        if (ref == null || lookup == null) {
            return null;
        }
        try {
            String id = GraphicsStateResolver.idOf(ref);
            if (id == null) {
                return null;
            }
            CT_ColorSpace space = lookup.getColorSpace(id);
            if (space == null) {
                // A missing space is returned as null so the type is inferred. The key carries the
                // id, so each missing id warns once.
                warnOnce("space-missing:" + id, "颜色空间 " + id + " 不存在，按通道数量推断颜色空间");
            }
            return space;
        } catch (RuntimeException e) {
            // 引用解析失败：当作无引用，继续按通道数量推断
            warnOnce("space-error", "颜色空间解析失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 颜色空间类型：优先取 {@code ColorSpace@Type}；否则有 Index 或单通道为 GRAY，
     * 四通道为 CMYK，其余为 RGB。
     */
    private OFDColorSpaceType colorSpaceType(CT_Color color, CT_ColorSpace colorSpace) {
        try {
            // Only an exception here is logged; a null type falls through to inference silently.
            if (colorSpace != null && colorSpace.getType() != null) {
                return colorSpace.getType();
            }
        } catch (RuntimeException e) {
            // 颜色空间缺少 Type 声明：按通道数量推断
            warnOnce("space-type", "颜色空间缺少类型声明，按通道数量推断");
        }
        ST_Array value = color.getValue();
        int n = (value == null || value.getArray() == null) ? 0 : value.getArray().size();
        // Reached only without a typed color space. An Index then forces GRAY whatever the value
        // count, while n still counts the inline Value.
        if (color.getIndex() != null || n == 1) {
            return OFDColorSpaceType.GRAY;
        }
        if (n == 4) {
            return OFDColorSpaceType.CMYK;
        }
        return OFDColorSpaceType.RGB;
    }

    /** 取本次解析的颜色通道值：{@code Index} 优先（经调色板取色），否则行内 {@code Value}。 */
    private ST_Array colorValue(CT_Color color, CT_ColorSpace colorSpace, String usage) {
        Integer index = color.getIndex();
        if (index == null) {
            // Value is used only when Index is absent; with an Index, any inline Value is ignored.
            return color.getValue();
        }
        if (colorSpace == null) {
            // 使用了索引却没有颜色空间定义：无法得到调色板
            warnOnce("palette-space:" + usage,
                    "颜色使用调色板索引但缺少颜色空间定义（" + usage + "），按黑色处理");
            return null;
        }
        try {
            Palette palette = colorSpace.getPalette();
            if (palette == null) {
                warnOnce("palette-missing:" + usage, "颜色空间缺少调色板（" + usage + "），按黑色处理");
                return null;
            }
            ST_Array paletteColor = getPaletteColor(palette, index);
            if (paletteColor == null) {
                warnOnce("palette-range:" + usage, "调色板索引越界：" + index + "（" + usage + "），按黑色处理");
                return null;
            }
            return paletteColor;
        } catch (RuntimeException e) {
            warnOnce("palette-error:" + usage, "调色板解析失败：" + e.getMessage());
            return null;
        }
    }

    /** 按索引（从 0 起）取调色板颜色；越界返回 {@code null}。 */
    private static ST_Array getPaletteColor(Palette palette, int index) {
        List<CV> cvs = palette.getCVs();
        // Palette indexes start at 0; negative or too large indexes give null.
        if (cvs == null || index < 0 || index >= cvs.size()) {
            return null;
        }
        return cvs.get(index).getColor();
    }

    /** 该颜色空间整数通道值的满量程（按 BitsPerComponent 取 2^n-1，默认 255）。 */
    private static int maxChannelValue(CT_ColorSpace colorSpace) {
        if (colorSpace == null) {
            return 255;
        }
        try {
            BitsPerComponent bits = colorSpace.getBitsPerComponentExplicit();
            if (bits == null) {
                return 255;
            }
            int v = bits.getValue();
            // The shift is applied only for 1–31 bits to stay within int: 8 bits gives 255 and 16
            // gives 65535. Zero, negative, or 32 and above fall back to 255.
            return (v > 0 && v < 32) ? (1 << v) - 1 : 255;
        } catch (RuntimeException e) {
            return 255;
        }
    }

    /**
     * 解析单个通道分量为 0~1。不小于 1 的整数值按满量程归一化，其余数值视作已归一化；
     * 以 {@code #} 开头的按十六进制解析。超过 1 截断为 1，负值与非法值按 0。
     */
    private float channel(String raw, int maxInt, String usage) {
        if (raw == null || raw.trim().isEmpty()) {
            return 0f;
        }
        String v = raw.trim();
        double num;
        try {
            if (v.startsWith("#")) {
                // Hex after # is read as an integer, e.g. "#FF" is 255, then normalized like any
                // integer from 1 up.
                num = Integer.parseInt(v.substring(1), 16);
            } else {
                num = Double.parseDouble(v);
            }
        } catch (NumberFormatException e) {
            // 单条非法通道不阻断：按 0 继续
            warnOnce("channel:" + usage, "颜色通道非法（" + v + "，" + usage + "），已按 0 处理");
            return 0f;
        }
        // Negative numbers become 0; values above 1 are clamped further down instead.
        if (num < 0) {
            warnOnce("channel-range:" + usage, "颜色通道越界（" + v + "，" + usage + "），已按边界截断");
            return 0f;
        }
        // 不小于 1 的整数按满量程归一化；其余视作已归一化系数
        return (num == Math.rint(num) && num >= 1)
                ? (float) Math.min(1d, num / maxInt)
                : (float) Math.min(1d, num);
    }

    /** 同一降级条目仅 WARN 一次。 */
    private void warnOnce(String key, String message) {
        if (reported.add(key)) {
            logger.warn("[{}] {}", "OFD2PDF", message);
        }
    }
}
