package org.zallero.converter.pdf.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 填充或描边路径绘制命令。
 *
 * <p>表达一条完整路径，并决定该路径应被填充、描边或两者兼用。</p>
 */
public final class PathCommand extends AbstractCommand {

    /** 路径段序列，首段始终为 MoveTo */
    private final List<PathSegment> segments;

    /** 是否为填充命令 */
    private final boolean fill;

    /** 是否为描边命令 */
    private final boolean stroke;

    /** 填充规则 */
    private final FillRule fillRule;

    /** 填充颜色（仅 {@link #fill} 为真时有效） */
    private final PdfColor fillColor;

    /** 描边颜色（仅 {@link #stroke} 为真时有效） */
    private final PdfColor strokeColor;

    /**
     * 构造页面坐标系填充/描边路径命令。
     *
     * @param segments    路径段序列
     * @param fill        是否填充
     * @param stroke      是否描边
     * @param fillRule    填充规则
     * @param fillColor   填充颜色
     * @param strokeColor 描边颜色
     */
    public PathCommand(List<PathSegment> segments, boolean fill, boolean stroke,
                       FillRule fillRule, PdfColor fillColor, PdfColor strokeColor) {
        // Paths built through this constructor are in page coordinates.
        this(CoordSpace.PAGE, segments, fill, stroke, fillRule, fillColor, strokeColor);
    }

    /**
     * 构造指定坐标空间的填充/描边路径命令。
     *
     * @param coordSpace  路径坐标空间
     * @param segments    路径段序列
     * @param fill        是否填充
     * @param stroke      是否描边
     * @param fillRule    填充规则
     * @param fillColor   填充颜色
     * @param strokeColor 描边颜色
     */
    public PathCommand(CoordSpace coordSpace, List<PathSegment> segments, boolean fill, boolean stroke,
                       FillRule fillRule, PdfColor fillColor, PdfColor strokeColor) {
        super(coordSpace);
        // The rules are checked in this order: at least one segment, a MoveTo first, at least one
        // of fill or stroke, and a colour for each enabled operation.
        if (segments == null || segments.isEmpty()) {
            throw new IllegalArgumentException("\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (!(segments.get(0) instanceof MoveTo)) {
            throw new IllegalArgumentException("\u8def\u5f84\u5fc5\u987b\u4ee5 MoveTo \u5f00\u59cb");
        }
        if (!fill && !stroke) {
            throw new IllegalArgumentException("\u8def\u5f84\u5fc5\u987b\u81f3\u5c11\u6267\u884c\u586b\u5145\u6216\u63cf\u8fb9\u4e4b\u4e00");
        }
        if (fill && fillColor == null) {
            throw new IllegalArgumentException("\u586b\u5145\u8def\u5f84\u5fc5\u987b\u6307\u5b9a\u586b\u5145\u989c\u8272");
        }
        if (stroke && strokeColor == null) {
            throw new IllegalArgumentException("\u63cf\u8fb9\u8def\u5f84\u5fc5\u987b\u6307\u5b9a\u63cf\u8fb9\u989c\u8272");
        }
        // The list is copied, so later changes to the caller's list are not seen. The getter
        // returns this same read-only view. The segments themselves are shared.
        this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
        this.fill = fill;
        this.stroke = stroke;
        // A null fill rule defaults to NON_ZERO.
        this.fillRule = fillRule == null ? FillRule.NON_ZERO : fillRule;
        // A colour for a disabled operation is kept as given and may be null.
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    /** @return 路径段序列 */
    public List<PathSegment> getSegments() {
        return segments;
    }

    /** @return 是否填充 */
    public boolean isFill() {
        return fill;
    }

    /** @return 是否描边 */
    public boolean isStroke() {
        return stroke;
    }

    /** @return 填充规则 */
    public FillRule getFillRule() {
        return fillRule;
    }

    /** @return 填充颜色 */
    public PdfColor getFillColor() {
        return fillColor;
    }

    /** @return 描边颜色 */
    public PdfColor getStrokeColor() {
        return strokeColor;
    }

    @Override
    public String toString() {
        return "Path(" + segments.size() + " segments, fill=" + fill + ", stroke=" + stroke + ")";
    }
}
