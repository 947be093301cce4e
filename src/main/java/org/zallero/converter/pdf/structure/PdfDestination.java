package org.zallero.converter.pdf.structure;

import org.zallero.converter.pdf.CoordSystem;

/**
 * PDF 目标视图（Destination）的中立描述。
 *
 * <p>该类与 OFD 协议解耦，作为结构映射层与 PDFBox 写盘层之间的传递形态，
 * 允许在不依赖 PDFBox 类型的情况下进行单元测试。</p>
 *
 * <p>坐标系约定：
 * 映射阶段 {@link #left}、{@link #top} 等以<b>mm + 左上角原点</b>表达（与 OFD 一致）；
 * 写盘前由 {@link #toPdfCoordinates(double, double)} 按目标页高度换算到 PDF Pt + 左下角原点。</p>
 */
public final class PdfDestination
{
    /**
     * 目标显示类型，与 OFD {@link org.zallero.core.action.actionType.actionGoto.DestType} 一一对应，
     * 但已脱离 OFD 类型，便于单元测试与序列化。
     */
    public enum Type
    {
        /**
         * 以 {@code left}、{@code top}、{@code zoom} 定位；未提供的分量保持原状态。
         */
        XYZ,
        /**
         * 整页适配，忽略所有位置参数。
         */
        FIT,
        /**
         * 适配宽度，仅 {@code top} 有意义。
         */
        FIT_H,
        /**
         * 适配高度，仅 {@code left} 有意义。
         */
        FIT_V,
        /**
         * 使用矩形 {@code left, top, right, bottom} 作为可视区域。
         */
        FIT_R
    }

    private final Type type;
    private final int pageIndex;
    /**
     * Null means the component was not given, which differs from 0. A null component stays null
     * through conversion.
     */
    private final Double left;
    private final Double top;
    private final Double right;
    private final Double bottom;
    private final Double zoom;

    /**
     * @param type      目标类型
     * @param pageIndex 0 起始页码，不能为负
     * @param left      X 起点 mm / Pt，未提供为 {@code null}
     * @param top       Y 起点 mm / Pt，未提供为 {@code null}
     * @param right     X 终点 mm / Pt，未提供为 {@code null}
     * @param bottom    Y 终点 mm / Pt，未提供为 {@code null}
     * @param zoom      缩放系数，未提供为 {@code null}
     */
    public PdfDestination(Type type,
                          int pageIndex,
                          Double left,
                          Double top,
                          Double right,
                          Double bottom,
                          Double zoom)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("目标类型不能为空");
        }
        // Zero is the first page. No upper bound is checked here.
        if (pageIndex < 0)
        {
            throw new IllegalArgumentException("目标页页码不能为负: " + pageIndex);
        }
        this.type = type;
        this.pageIndex = pageIndex;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.zoom = zoom;
    }

    /**
     * 基于 OFD mm 坐标构造目标，用于映射阶段输出。
     */
    public static PdfDestination ofdMm(Type type,
                                       int pageIndex,
                                       Double left,
                                       Double top,
                                       Double right,
                                       Double bottom,
                                       Double zoom)
    {
        return new PdfDestination(type, pageIndex, left, top, right, bottom, zoom);
    }

    /**
     * 创建“整页”目标。
     */
    public static PdfDestination fit(int pageIndex)
    {
        return new PdfDestination(Type.FIT, pageIndex, null, null, null, null, null);
    }

    public Type getType()
    {
        return type;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public Double getLeft()
    {
        return left;
    }

    public Double getTop()
    {
        return top;
    }

    public Double getRight()
    {
        return right;
    }

    public Double getBottom()
    {
        return bottom;
    }

    public Double getZoom()
    {
        return zoom;
    }

    /**
     * 将 OFD mm 坐标转换为 PDF Pt 坐标（左下角原点）。
     * 调用方需保证 {@code pageHeightMm} 为对应页面高度。
     *
     * @param pageY0Mm     目标页面 Y 起点，单位 mm，换算前从 Y 分量中扣除
     * @param pageHeightMm 目标页面高度，单位 mm
     * @return 新的 {@link PdfDestination}（坐标已转换，{@link Type} 沿用）
     */
    public PdfDestination toPdfCoordinates(double pageY0Mm, double pageHeightMm)
    {
        // Returns a new instance and leaves this one in millimetres. Call it only once per
        // destination, because a second call would treat point values as millimetres again.
        switch (type)
        {
            case XYZ:
                // XYZ keeps only left, top and zoom; any right or bottom value is dropped.
                return new PdfDestination(Type.XYZ, pageIndex,
                        toPt(left), toPtY(top, pageY0Mm, pageHeightMm), null, null, zoom);
            case FIT:
                // FIT drops every coordinate and the zoom.
                return new PdfDestination(Type.FIT, pageIndex, null, null, null, null, null);
            case FIT_H:
                return new PdfDestination(Type.FIT_H, pageIndex,
                        null, toPtY(top, pageY0Mm, pageHeightMm), null, null, null);
            case FIT_V:
                // FIT_V keeps only left.
                return new PdfDestination(Type.FIT_V, pageIndex,
                        toPt(left), null, null, null, null);
            case FIT_R:
                // After the Y flip, the OFD bottom edge has the smaller PDF Y. So it fills the
                // bottom slot, and the OFD top fills the top slot.
                return new PdfDestination(Type.FIT_R, pageIndex,
                        toPt(left), toPtY(top, pageY0Mm, pageHeightMm),
                        toPt(right), toPtY(bottom, pageY0Mm, pageHeightMm), null);
            default:
                // Reached only if a type constant is added without a case here; the destination is
                // then returned unconverted.
                return this;
        }
    }

    /**
     * 将 mm 转为 Pt，{@code null} 原样返回。
     */
    private static Double toPt(Double value)
    {
        return value == null ? null : Double.valueOf(CoordSystem.mmToPt(value));
    }

    /**
     * 将 mm 的 Y 分量转换为 PDF Pt Y（左下角原点），{@code null} 原样返回。
     */
    private static Double toPtY(Double value, double pageY0Mm, double pageHeightMm)
    {
        // The page's Y origin is subtracted before the flip, e.g. a top of 120 mm on a page
        // starting at 100 mm is converted as 20 mm.
        return value == null ? null : Double.valueOf(CoordSystem.yToPt(
                value - pageY0Mm, pageHeightMm));
    }

    @Override
    public String toString()
    {
        return "PdfDestination{"
                + type
                + " page=" + pageIndex
                + ", left=" + left
                + ", top=" + top
                + ", right=" + right
                + ", bottom=" + bottom
                + ", zoom=" + zoom
                + '}';
    }
}
