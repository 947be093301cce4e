/*
 * Immutable page-space stroke settings whose constructor replaces every invalid or missing
 * argument with a default instead of throwing, so a StrokeStyle can be built from partial input.
 */
package org.zallero.converter.pdf.model;

/**
 * 描边样式指令（PDF 操作符 {@code w / J / j / M / d}）。
 *
 * <p>不变量：lineWidthPt≥0；lineCap/lineJoin 非空；miterLimit>0；dashPattern 非空。
 */
public final class StrokeStyle extends AbstractCommand {

    /** 线宽（点值）。 */
    private final double lineWidthPt;

    private final LineCap lineCap;

    private final LineJoin lineJoin;

    /** 尖角限制（默认 10.0）。 */
    private final double miterLimit;

    /** 虚线模式。 */
    private final DashPattern dashPattern;

    /**
     * @param lineWidthPt 线宽（pt，&gt;=0；负值或 NaN → 0）
     * @param lineCap     线帽（null → BUTT）
     * @param lineJoin    线连接（null → MITER）
     * @param miterLimit  尖角限制（&gt;0；否则 → 10.0）
     * @param dashPattern 虚线模式（null → DashPattern.SOLID）
     */
    public StrokeStyle(double lineWidthPt, LineCap lineCap, LineJoin lineJoin,
                       double miterLimit, DashPattern dashPattern) {
        super(CoordSpace.PAGE);
        // The NaN check is needed because NaN < 0 is false; for example, -2.5 or NaN both become
        // 0.0, while 0 itself is kept.
        this.lineWidthPt = (lineWidthPt < 0 || Double.isNaN(lineWidthPt)) ? 0.0 : lineWidthPt;
        this.lineCap = (lineCap == null) ? LineCap.BUTT : lineCap;
        this.lineJoin = (lineJoin == null) ? LineJoin.MITER : lineJoin;
        // Zero, negative and NaN limits fall back to 10.0, so 0 or -1 gives 10.0 while 4.0 is
        // kept.
        this.miterLimit = (miterLimit <= 0 || Double.isNaN(miterLimit)) ? 10.0 : miterLimit;
        // A missing pattern becomes the shared SOLID value, so getDashPattern never returns null.
        this.dashPattern = (dashPattern == null) ? DashPattern.SOLID : dashPattern;
    }

    public double getLineWidthPt() {
        return lineWidthPt;
    }

    public LineCap getLineCap() {
        return lineCap;
    }

    public LineJoin getLineJoin() {
        return lineJoin;
    }

    public double getMiterLimit() {
        return miterLimit;
    }

    public DashPattern getDashPattern() {
        return dashPattern;
    }

    @Override
    public String toString() {
        return "StrokeStyle(w=" + lineWidthPt + ", " + lineCap + ", " + lineJoin
                + ", " + miterLimit + ", " + dashPattern + ")";
    }
}
