package org.zallero.converter.pdf.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.CurveTo;
import org.zallero.converter.pdf.model.Geometry;

/**
 * OFD 椭圆弧到 PDF 三次贝塞尔曲线的转换器。
 *
 * <h2>OFD 圆弧语义</h2>
 * OFD 紧缩图形将圆弧编码为操作码 {@code A}，其操作数包含：
 * <ul>
 *   <li>{@code rx}、{@code ry}：椭圆半轴长度；</li>
 *   <li>{@code x-axis-rotation}：椭圆 x 轴相对用户坐标系 x 轴的旋转角（度）；</li>
 *   <li>{@code large-arc-flag}：是否取较大圆心角；</li>
 *   <li>{@code sweep-flag}：角度方向标志；</li>
 *   <li>{@code x, y}：圆弧终点。</li>
 * </ul>
 *
 * <h2>转换方法（中心参数化）</h2>
 * <ol>
 *   <li>由当前点、终点、半轴、旋转角、两个标志位求圆心、起始角 θ1 与圆心角 Δθ
 *       —— 见 {@link Geometry#arcToCenter(Geometry.EllipseArc)}。</li>
 *   <li>按最大单段 90° 切分为单位圆弧，每段用三次贝塞尔近似（控制点距离系数 {@code 4/3·tan(Δθ/4)}）。</li>
 *   <li>在椭圆局部坐标中求端点与切向量得到控制点，再经旋转与平移回到源坐标系。</li>
 *   <li>最后经页面变换矩阵转换到 PDF 内容流坐标。</li>
 * </ol>
 *
 * <h2>坐标换算顺序</h2>
 * <b>先在对象内容坐标系里切段，再变换控制点。</b>实现见
 * {@link #toCubicSegments(double, double, double, double, double, boolean, boolean, double, double, AffineMatrix)}。
 */
public final class ArcConverter {

    /**
     * 单段三次贝塞尔允许覆盖的最大圆心角（90 度），超过该角度须拆分。
     */
    public static final double MAX_SWEEP_PER_CURVE = Math.PI / 2.0;

    /**
     * 三次贝塞尔控制点系数常量
     * <p>控制点距离系数 c = 4/3 · tan(Δ/4)</p>
     */
    private static final double KAPPA_FACTOR = 4.0 / 3.0;

    /**
     * 角度转弧度系数
     */
    private static final double DEG_TO_RAD = Math.PI / 180.0;

    /**
     * Static helpers only; instances are never created.
     */
    private ArcConverter() {
    }

    // ------------------------------------------------------------------
    //  值对象
    // ------------------------------------------------------------------

    /**
     * 单个三次贝塞尔曲线段。
     *
     * <p>对一段曲线而言，起点 P0 为路径当前点，本对象仅保存两个控制点与终点；
     * {@link #toPathSegment()} 可直接转换为绘制指令。</p>
     */
    public static final class CurveSegment {

        /**
         * 第一控制点 x
         */
        private final double x1;

        /**
         * 第一控制点 y
         */
        private final double y1;

        /**
         * 第二控制点 x
         */
        private final double x2;

        /**
         * 第二控制点 y
         */
        private final double y2;

        /**
         * 端点 x
         */
        private final double x3;

        /**
         * 端点 y
         */
        private final double y3;

        /**
         * 构造三次贝塞尔段
         *
         * @param x1 第一控制点 x
         * @param y1 第一控制点 y
         * @param x2 第二控制点 x
         * @param y2 第二控制点 y
         * @param x3 曲线终点 x
         * @param y3 曲线终点 y
         */
        public CurveSegment(double x1, double y1, double x2, double y2, double x3, double y3) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
        }

        /**
         * 将本曲线段的控制点坐标用仿射矩阵变换
         * <p>本对象是不可变值对象；变换后返回新对象。</p>
         *
         * @param t 坐标系变换矩阵
         * @return 变换后的曲线段
         */
        public CurveSegment transform(AffineMatrix t) {
            // The end point is mapped too, so the result lies wholly in the target space.
            double[] p1 = t.transform(x1, y1);
            double[] p2 = t.transform(x2, y2);
            double[] p3 = t.transform(x3, y3);
            return new CurveSegment(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1]);
        }

        /**
         * 转换为 PDF 绘制指令（曲线到）
         *
         * @return {@link CurveTo}
         */
        public CurveTo toPathSegment() {
            return new CurveTo(x1, y1, x2, y2, x3, y3);
        }

        public double getX1() {
            return x1;
        }

        public double getY1() {
            return y1;
        }

        public double getX2() {
            return x2;
        }

        public double getY2() {
            return y2;
        }

        public double getX3() {
            return x3;
        }

        public double getY3() {
            return y3;
        }
    }

    /**
     * 椭圆参数化弧（中心参数化表示）。
     */
    public static final class ArcParams {

        /**
         * 椭圆中心 x
         */
        private final double cx;

        /**
         * 椭圆中心 y
         */
        private final double cy;

        /**
         * x 轴半轴长（rx）（必须 &gt; 0）
         */
        private final double rx;

        /**
         * y 轴半轴长（ry）（必须 &gt; 0）
         */
        private final double ry;

        /**
         * x 轴旋转角（弧度）
         */
        private final double rotation;

        /**
         * 起始角（弧度）
         */
        private final double startAngle;

        /**
         * 圆心角（弧度，有符号）
         */
        private final double sweepAngle;

        /**
         * 构造圆弧参数
         *
         * @param cx         椭圆中心 x
         * @param cy         椭圆中心 y
         * @param rx         x 轴半轴长（必须 &gt; 0）
         * @param ry         y 轴半轴长（必须 &gt; 0）
         * @param rotation   x 轴旋转角（弧度）
         * @param startAngle 起始角（弧度）
         * @param sweepAngle 圆心角（弧度，有符号）
         */
        public ArcParams(double cx, double cy, double rx, double ry,
                         double rotation, double startAngle, double sweepAngle) {
            // Written as !(r > 0) so that NaN is rejected as well as zero and negative values.
            if (!(rx > 0.0) || !(ry > 0.0)) {
                throw new IllegalArgumentException(
                        "圆弧半径必须大于 0: rx=" + rx + ", ry=" + ry);
            }
            this.cx = cx;
            this.cy = cy;
            this.rx = rx;
            this.ry = ry;
            this.rotation = rotation;
            this.startAngle = startAngle;
            this.sweepAngle = sweepAngle;
        }

        public double getCx() {
            return cx;
        }

        public double getCy() {
            return cy;
        }

        public double getRx() {
            return rx;
        }

        public double getRy() {
            return ry;
        }

        public double getRotation() {
            return rotation;
        }

        public double getStartAngle() {
            return startAngle;
        }

        public double getSweepAngle() {
            return sweepAngle;
        }
    }

    // ------------------------------------------------------------------
    //  主入口
    // ------------------------------------------------------------------

    /**
     * 将 OFD 椭圆弧转换为 PDF 页面坐标下的三次贝塞尔段
     *
     * <p><b>坐标换算顺序</b>：本方法先将页面坐标下的起点与终点经 {@code toPage}
     * 的逆矩阵换回对象内容坐标系，<b>在对象内容坐标系中</b>将圆弧拆为
     * 单位圆弧段，<b>再</b>经 {@code toPage} 变换控制点。</p>
     *
     * @param startX   当前点 x（页面坐标系）
     * @param startY   当前点 y（页面坐标系）
     * @param rx       椭圆 rx
     * @param ry       椭圆 ry
     * @param angle    旋转角（度）
     * @param large    large-arc-flag
     * @param sweep    sweep-flag
     * @param endX     终点 x（页面坐标系）
     * @param endY     终点 y（页面坐标系）
     * @param toPage   对象内容坐标 → 页面坐标变换矩阵
     * @return 按顺序排列的三次贝塞尔段（坐标已变换到 PDF 页面坐标）
     */
    public static List<CurveSegment> toCubicSegments(double startX, double startY,
                                                     double rx, double ry, double angle,
                                                     boolean large, boolean sweep,
                                                     double endX, double endY,
                                                     AffineMatrix toPage) {
        // All inputs must be finite before any branch, including the degenerate one.
        assertFinite(startX, startY, rx, ry, angle, endX, endY);
        List<CurveSegment> segments = new ArrayList<>(2);

        // 退化：半径为零或起点即终点时，以直线形式的曲线段连到终点。
        if (Math.abs(rx) <= 1e-9 || Math.abs(ry) <= 1e-9
                || samePoint(startX, startY, endX, endY)) {
            segments.add(new CurveSegment(startX, startY, endX, endY, endX, endY));
            return segments;
        }

        // A null matrix acts as identity. If the matrix is not invertible, start and end are used
        // as given, without mapping back.
        AffineMatrix t = toPage == null ? AffineMatrix.IDENTITY : toPage;
        AffineMatrix inverse = t.isInvertible() ? t.inverse() : AffineMatrix.IDENTITY;
        // With an identity map, the per-segment transform is skipped.
        boolean identityMap = AffineMatrix.IDENTITY.equals(t);
        double[] start = inverse.transform(startX, startY);
        double[] end = inverse.transform(endX, endY);

        // 中心参数化：源坐标求圆心、角度与切向量，再经仿射矩阵换到页面坐标。
        // The radii are already in content space, like start and end; t scales them with the rest.
        Geometry.EllipseArc ellipse = new Geometry.EllipseArc(
                start[0], start[1], rx, ry,
                angle * DEG_TO_RAD, large, sweep, end[0], end[1]);
        Geometry.CenterArc arc = Geometry.arcToCenter(ellipse);
        // When the center form cannot be found, the same straight-line fallback in page space is
        // used.
        if (arc == null) {
            segments.add(new CurveSegment(startX, startY, endX, endY, endX, endY));
            return segments;
        }

        // Splitting and control points are computed in content space, then each segment is mapped
        // by t. An affine map applied to a Bezier's control points gives exactly the mapped curve,
        // so this order keeps the approximation's shape under skew or non-uniform scale.
        for (Geometry.CenterArc part : Geometry.splitIntoUnitArcs(arc)) {
            CurveSegment unit = unitArcToCubic(part);
            segments.add(identityMap ? unit : unit.transform(t));
        }
        return segments;
    }

    /**
     * 将已求得的 {@link ArcParams}（中心参数形式）转换为 PDF 三次贝塞尔段
     * <p>本方法不做坐标换算，输出坐标与输入参数处于同一坐标系。
     * 内部通过 {@link #unitArcToCubic(Geometry.CenterArc)} 组装样条。</p>
     *
     * @param arc 圆弧参数
     * @return 按顺序排列的三次贝塞尔段列表
     */
    public static List<CurveSegment> toCubicSegments(ArcParams arc) {
        // A null argument throws instead of returning an empty list.
        if (arc == null) {
            throw new IllegalArgumentException("圆弧参数不能为空");
        }
        // A near-zero sweep yields an empty list, not the straight-line segment the other overload
        // emits.
        if (Math.abs(arc.sweepAngle) < 1e-9) {
            return Collections.emptyList();
        }

        // 终点为起始角沿圆心角推进后在椭圆上的点
        double end = arc.startAngle + arc.sweepAngle;
        // The end point is computed from the center parameters, not taken from the caller.
        Geometry.CenterArc centerArc = new Geometry.CenterArc(
                arc.cx, arc.cy, arc.rx, arc.ry, arc.rotation,
                arc.startAngle, arc.sweepAngle,
                Geometry.pointOnEllipse(arc.cx, arc.cy, arc.rx, arc.ry, arc.rotation, end, 0),
                Geometry.pointOnEllipse(arc.cx, arc.cy, arc.rx, arc.ry, arc.rotation, end, 1));
        List<CurveSegment> segments = new ArrayList<>(2);
        for (Geometry.CenterArc part : Geometry.splitIntoUnitArcs(centerArc)) {
            segments.add(unitArcToCubic(part));
        }
        return segments;
    }

    /**
     * 将单位圆弧段（≤ π/2）按通用椭圆弧公式转为三次贝塞尔段
     * <p>以起始角 s = startAngle、终止角 e = s + Δθ：椭圆局部坐标中的点为
     * {@code (rx·cos, ry·sin)}；控制点由端点沿切方向
     * （{@code d/ds (x, y) = (−rx·sin s, ry·cos s)}）取距离系数 {@code 4/3·tan(Δθ/4)}
     * 近似，再经 rotation 旋转并平移到椭圆中心。</p>
     *
     * @param arc 单位圆弧
     * @return 三次贝塞尔段
     */
    static CurveSegment unitArcToCubic(Geometry.CenterArc arc) {
        double delta = arc.getSweepAngle();
        // 略大于 90 度的上限，容许浮点误差
        if (Math.abs(delta) > 1.5707973267948965) {
            throw new IllegalArgumentException(
                    "单位圆弧的圆心角不得超过 90 度：" + delta);
        }

        // k = 4/3 · tan(Δ/4). For Δ = π/2, tan(π/8) ≈ 0.4142, so k ≈ 0.5523. A negative Δ gives a
        // negative k, so the control points follow the sweep direction.
        double k = KAPPA_FACTOR * Math.tan(delta / 4.0);
        double cos = Math.cos(arc.getRotation());
        double sin = Math.sin(arc.getRotation());
        double startAngle = arc.getStartAngle();
        double endAngle = startAngle + delta;

        // 椭圆局部坐标（未旋转）中的两端点及其切向量
        double localStartX = arc.getRx() * Math.cos(startAngle);
        double localStartY = arc.getRy() * Math.sin(startAngle);
        double localEndX = arc.getRx() * Math.cos(endAngle);
        double localEndY = arc.getRy() * Math.sin(endAngle);
        double localStartDx = -arc.getRx() * Math.sin(startAngle);
        double localStartDy = arc.getRy() * Math.cos(startAngle);
        double localEndDx = -arc.getRx() * Math.sin(endAngle);
        double localEndDy = arc.getRy() * Math.cos(endAngle);

        // 椭圆局部坐标中的两个控制点
        double ex1 = localStartX + k * localStartDx;
        double ey1 = localStartY + k * localStartDy;
        double ex2 = localEndX - k * localEndDx;
        double ey2 = localEndY - k * localEndDy;

        // 再将椭圆局部坐标经 rotation 旋转并平移到源坐标系
        double cx1 = arc.getCx() + cos * ex1 - sin * ey1;
        double cy1 = arc.getCy() + sin * ex1 + cos * ey1;

        double cx2 = arc.getCx() + cos * ex2 - sin * ey2;
        double cy2 = arc.getCy() + sin * ex2 + cos * ey2;

        // The stored end point is used instead of the rotated local end, so the segment ends
        // exactly at the point the arc holds.
        return new CurveSegment(cx1, cy1, cx2, cy2, arc.getEndX(), arc.getEndY());
    }

    // ------------------------------------------------------------------
    //  内部工具
    // ------------------------------------------------------------------

    private static void assertFinite(double... values) {
        for (double v : values) {
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                throw new IllegalArgumentException("圆弧参数包含非有限数值：" + v);
            }
        }
    }

    private static boolean samePoint(double x1, double y1, double x2, double y2) {
        return Math.abs(x1 - x2) < 1e-9 && Math.abs(y1 - y2) < 1e-9;
    }
}
