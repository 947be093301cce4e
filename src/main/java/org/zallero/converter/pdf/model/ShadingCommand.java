package org.zallero.converter.pdf.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 渐变填充指令（page 空间）。
 *
 * <p>坐标语义（pt）：轴向用 ({@link #startX},{@link #startY})→({@link #endX},{@link #endY});
 * 径向另带起止圆半径（pt）。
 *
 * <p>不变量：类型非空；颜色停止点≥2；{@link #area} 非空且首条为 MoveTo。
 */
public final class ShadingCommand extends AbstractCommand {

    /** 渐变类型。 */
    public enum ShadingType {
        /** 轴向（线性）渐变。 */
        AXIAL,
        /** 径向（环形）渐变。 */
        RADIAL
    }

    /**
     * 渐变两端扩展方式。
     */
    public enum Extend {
        NONE,
        PAD,
        REPEAT,
        REFLECT
    }

    /** 单个颜色停止点（位置钳制到 0~1 + 颜色）。 */
    public static final class ColorStop {
        private final double fraction;
        private final PdfColor color;

        /**
         * The fraction is clamped, so -0.2 becomes 0 and 1.5 becomes 1. Stops are neither sorted
         * nor checked for order.
         */
        public ColorStop(double fraction, PdfColor color) {
            if (color == null) {
                throw new IllegalArgumentException("停止点颜色不能为空");
            }
            this.fraction = Math.max(0.0, Math.min(1.0, fraction));
            this.color = color;
        }

        public double getFraction() {
            return fraction;
        }

        public PdfColor getColor() {
            return color;
        }

        @Override
        public String toString() {
            return fraction + ":" + color;
        }
    }

    private final ShadingType shadingType;

    /** 颜色停止点（≥2）。 */
    private final List<ColorStop> stops;

    /** 两端扩展方式。默认 {@link Extend#NONE}。 */
    private final Extend extend;

    /** 起点 x（pt，page 空间）。 */
    private final double startX;

    /** 起点 y（pt，page 空间）。 */
    private final double startY;

    /** 终点 x（pt，page 空间）。 */
    private final double endX;

    /** 终点 y（pt，page 空间）。 */
    private final double endY;

    /** 渐变填充区域（page 空间）。 */
    private final List<PathSegment> area;

    /**
     * This is never null once constructed, because of the NON_ZERO default below.
     */
    private final FillRule fillRule;

    /** 径向起圆半径（pt）；轴向构造时为 -1。 */
    private final double startRadiusPt;

    /** 径向终圆半径（pt）；轴向构造时为 -1。 */
    private final double endRadiusPt;

    /**
     * 径向渐变扁平比例（来自 OFD {@code ofd:Eccentricity}）；≤0 时取 1.0。
     */
    private final double eccentricity;

    /**
     * 渐变角度（度，来自 OFD {@code ofd:Angle}）。
     */
    private final double angleDeg;

    /**
     * 轴向渐变构造。起止圆半径不适用，置为 -1。
     */
    public ShadingCommand(ShadingType shadingType, List<ColorStop> stops, Extend extend,
                          List<PathSegment> area, FillRule fillRule,
                          double startX, double startY, double endX, double endY,
                          double eccentricity, double angleDeg) {
        // Radii of -1 mark them as not applicable, and the getters report -1 for objects built
        // here.
        this(shadingType, stops, extend, area, fillRule,
                startX, startY, endX, endY, eccentricity, angleDeg, -1, -1);
    }

    /**
     * @param shadingType   渐变类型（非空）
     * @param stops         颜色停止点（≥2）
     * @param extend        渐变两端扩展方式（null → {@link Extend#NONE}）
     * @param area          填充区域路径（非空，首条须 MoveTo）
     * @param fillRule      填充规则（null → NON_ZERO）
     * @param startX        起点 x（pt）
     * @param startY        起点 y（pt）
     * @param endX          终点 x（pt）
     * @param endY          终点 y（pt）
     * @param eccentricity  径向扁平比例（OFD {@code ofd:Eccentricity}；≤0 → 1.0）
     * @param angleDeg      渐变角度（度，OFD {@code ofd:Angle}）
     * @param startRadiusPt 径向起圆半径（pt）；轴向传 -1
     * @param endRadiusPt   径向终圆半径（pt）；轴向传 -1
     */
    public ShadingCommand(ShadingType shadingType, List<ColorStop> stops, Extend extend,
                          List<PathSegment> area, FillRule fillRule,
                          double startX, double startY, double endX, double endY,
                          double eccentricity, double angleDeg,
                          double startRadiusPt, double endRadiusPt) {
        // The space is always page space. The checks below run before any field is set, so a
        // rejected call leaves nothing half built.
        super(CoordSpace.PAGE);
        if (shadingType == null) {
            throw new IllegalArgumentException("渐变类型不能为空");
        }
        // Fewer than two stops cannot form a gradient, so both null and one-element lists are
        // rejected.
        if (stops == null || stops.size() < 2) {
            throw new IllegalArgumentException("渐变至少需要 2 个颜色停止点");
        }
        if (area == null || area.isEmpty()) {
            throw new IllegalArgumentException("渐变填充区域不能为空");
        }
        // A PDF path must begin by setting a current point, so the area has to open with MoveTo.
        if (!(area.get(0) instanceof MoveTo)) {
            throw new IllegalArgumentException("渐变填充区域必须以 MoveTo 开始");
        }
        this.shadingType = shadingType;
        // Copying first means later changes to the caller's list do not reach this command. The
        // wrapper makes the getter's list read-only.
        this.stops = Collections.unmodifiableList(new ArrayList<>(stops));
        this.extend = (extend == null) ? Extend.NONE : extend;
        // The area is copied for the same reason as the stops.
        this.area = Collections.unmodifiableList(new ArrayList<>(area));
        // A null fill rule falls back to NON_ZERO, so getFillRule never returns null.
        this.fillRule = fillRule == null ? FillRule.NON_ZERO : fillRule;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        // ≤0 扁平比例 → 中性 1.0（正圆）
        this.eccentricity = (eccentricity <= 0.0) ? 1.0 : eccentricity;
        // The angle is stored as given with no normalization, so 450 stays 450.
        this.angleDeg = angleDeg;
        // Radii are stored without any range checks.
        this.startRadiusPt = startRadiusPt;
        this.endRadiusPt = endRadiusPt;
    }

    /** @return 渐变类型（非空） */
    public ShadingType getShadingType() {
        return shadingType;
    }

    /** @return 颜色停止点（不可变视图，≥2） */
    public List<ColorStop> getStops() {
        return stops;
    }

    /** @return 两端扩展方式（非空；默认 {@link Extend#NONE}） */
    public Extend getExtend() {
        return extend;
    }

    /** @return 填充区域路径（不可变视图） */
    public List<PathSegment> getArea() {
        return area;
    }

    /** @return 填充规则 */
    public FillRule getFillRule() {
        return fillRule;
    }

    /** @return 起点 x（pt） */
    public double getStartX() {
        return startX;
    }

    /** @return 起点 y（pt） */
    public double getStartY() {
        return startY;
    }

    /** @return 终点 x（pt） */
    public double getEndX() {
        return endX;
    }

    /** @return 终点 y（pt） */
    public double getEndY() {
        return endY;
    }

    /** @return 径向起圆半径（pt）；轴向构造时为 -1 */
    public double getStartRadiusPt() {
        return startRadiusPt;
    }

    /** @return 径向终圆半径（pt）；轴向构造时为 -1 */
    public double getEndRadiusPt() {
        return endRadiusPt;
    }

    /**
     * @return 径向扁平比例
     */
    public double getEccentricity() {
        return eccentricity;
    }

    /**
     * @return 渐变角度（度）
     */
    public double getAngleDeg() {
        return angleDeg;
    }

    @Override
    public String toString() {
        // Only type, stop count and extend are printed. Coordinates, radii and the area are left
        // out.
        return "Shading(" + shadingType + ", " + stops.size() + " stops, " + extend + ")";
    }
}
