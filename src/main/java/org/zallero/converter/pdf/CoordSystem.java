package org.zallero.converter.pdf;

import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.Box;

/**
 * OFD/PDF 坐标系统工具类
 * <p>
 * 定义 OFD → PDF 的坐标变换公式，线程安全，所有常量为 static final。
 * </p>
 * <ul>
 *   <li>OFD 坐标：左上角原点 (0,0)，y 轴向下，单位毫米 mm</li>
 *   <li>PDF 坐标：左下角原点 (0,0)，y 轴向上，单位 pt</li>
 * </ul>
 * <p>所有对象在 PDF 内可见的位置均由以下公式映射：</p>
 * <pre>
 * 页面矩阵:  x_pt = x_mm × S,  y_pt = (H_mm − y_mm) × S
 * 对象矩阵:  object→page = ctm × translate(x,y) × YFlip(pageH)
 * </pre>
 */
public final class CoordSystem {

    /** 1 英寸 = 25.4 毫米 */
    public static final double MM_PER_INCH = 25.4;

    /** 1 英寸 = 72 磅（PDF 标准） */
    public static final double PT_PER_INCH = 72;

    /** 1 毫米 = 72 / 25.4 磅 */
    public static final double MM_TO_PT = PT_PER_INCH / MM_PER_INCH;

    /** PT → mm */
    public static final double PT_TO_MM = MM_PER_INCH / PT_PER_INCH;

    /**
     * 内容流使用的毫米 → 点换算系数（取 4 位小数的近似值）。
     */
    public static final double CONTENT_MM_TO_PT = 2.8346;

    /** {@link #CONTENT_MM_TO_PT} 的逆 */
    public static final double CONTENT_PT_TO_MM = 0.35278346151132434;

    private CoordSystem() {
        // Utility class, prevent instantiation
    }

    /**
     * OFD 毫米长度 → PDF 点长度。
     *
     * @param mm 毫米
     * @return 点（PDF user space 单位）
     */
    public static double mmToPt(double mm) {
        // This uses the 4-decimal factor, so it is not identical to MM_TO_PT.
        return mm * CONTENT_MM_TO_PT;
    }

    /**
     * PDF 点长度 → OFD 毫米长度。
     *
     * @param pt 点
     * @return 毫米
     */
    public static double ptToMm(double pt) {
        return pt * CONTENT_PT_TO_MM;
    }

    /**
     * OFD y 轴（向下）→ PDF y 轴（向上）：{@code H − y}
     *
     * @param yMm   OFD y 坐标（毫米，页面内或已平移的等效 y）
     * @param pageHMm 页面高度（毫米）
     * @return PDF y 坐标（点）
     */
    public static double yToPt(double yMm, double pageHMm) {
        return (pageHMm - yMm) * CONTENT_MM_TO_PT;
    }

    /**
     * PDF y（点）→ OFD y（毫米，同上对称）
     *
     * @param yPt PDF y
     * @param pageHMm 页面高度（毫米）
     * @return OFD y 毫米
     */
    public static double yFromPt(double yPt, double pageHMm) {
        // This is the inverse of yToPt, because CONTENT_PT_TO_MM equals 1 / 2.8346.
        return pageHMm - yPt * CONTENT_PT_TO_MM;
    }

    /**
     * 页面内点坐标（毫米，y 已在页面空间内）→ PDF 点坐标。
     *
     * @param xMm OFD x
     * @param yMm OFD y（毫米）
     * @param pageHMm 页面高度
     * @return {@code {x_pt, y_pt}}
     */
    public static double[] pointToPage(double xMm, double yMm, double pageHMm) {
        return new double[]{ mmToPt(xMm), yToPt(yMm, pageHMm) };
    }

    /**
     * 页面内矩形 → PDF 用 {@link Box}。
     * <p>传入的 {@link Box#getX()}, {@link Box#getY()}, {@link Box#getWidth()},
     * {@link Box#getHeight()} 均为 OFD 毫米，y 为左上角。</p>
     *
     * @param box      页面内矩形（mm）
     * @param pageHMm   页面高度（mm）
     * @return PDF 点空间的 {@link Box}：x 为左边，y 为下沿，w/h 为宽高（均为点）
     */
    public static Box boxToPage(Box box, double pageHMm) {
        // Unlike objectToPage, this does not accept a null box.
        if (box == null) {
            throw new IllegalArgumentException("矩形不能为空");
        }
        double x = CoordSystem.mmToPt(box.getX());
        double w = CoordSystem.mmToPt(box.getWidth());
        double h = CoordSystem.mmToPt(box.getHeight());
        // OFD 矩形下沿 (y + h) 对应 PDF 中矩形的最小 y
        double y = yToPt(box.getY() + box.getHeight(), pageHMm);
        // Example: y = 10, h = 20 and H = 297 give y = (297 − 30) × 2.8346 = 756.84 pt.
        return new Box(x, y, w, h);
    }

    /**
     * 将以毫米表示的矩形（x, y 左上、w, h 宽高）按 {@link #MM_TO_PT} 逐项换算为点，不翻转 y 轴。
     */
    public static Box pageBoxToPt(double x0Mm, double y0Mm, double widthMm, double heightMm) {
        // This uses the exact factor 72 / 25.4 ≈ 2.834646, not CONTENT_MM_TO_PT, and does not flip
        // y. For 210 mm that gives 595.276 pt against 595.266 pt from mmToPt.
        double k = MM_TO_PT;
        return new Box(
                x0Mm * k,
                y0Mm * k,
                widthMm * k,
                heightMm * k);
    }

    /**
     * 计算 object 空间到 PDF 页面空间的合并矩阵，页面偏移与页面高度均为 0。
     *
     * @param localBox 对象外接框（mm），可为 null
     * @param ctm      object → ofd 变换矩阵，为 null 时使用单位矩阵
     * @return 合并矩阵
     */
    public static AffineMatrix objectToPage(Box localBox, AffineMatrix ctm) {
        // With page height 0 the flip gives y_pt = −y·S, so y = 10 mm maps to −28.346 pt.
        return objectToPage(localBox, ctm, 0, 0, 0);
    }

    /**
     * 计算 object 空间到 PDF/页面空间的单个合并矩阵。
     * <pre>
     * p1 = ctm · T(box.x + pageX0, box.y + pageY0)
     * p2 = p1 · Y_flip(page H)
     * </pre>
     *
     * @param localBox 对象外接框（mm），为 null 时平移取 0
     * @param ctm      object → ofd 变换矩阵，为 null 时使用单位矩阵
     * @param pageX0Mm 页面内 x 平移（mm）
     * @param pageY0Mm 页面内 y 平移（mm）
     * @param pageHMm  页面高度 H（mm）
     * @return 合并矩阵
     */
    public static AffineMatrix objectToPage(Box localBox, AffineMatrix ctm, double pageX0Mm, double pageY0Mm, double pageHMm) {
        // A null box adds no translation, so only the page offsets move the object.
        double bx = localBox == null ? 0 : localBox.getX();
        double by = localBox == null ? 0 : localBox.getY();
        // 将对象外接框原点与页面偏移一并平移，再与 ctm 组合
        AffineMatrix translate = AffineMatrix.translate(bx + pageX0Mm, by + pageY0Mm);
        AffineMatrix toOfd = (ctm == null ? AffineMatrix.IDENTITY : ctm).multiply(translate);
        // The flip scales by S = 2.8346 and moves the origin up by H·S: y_pt = (H − y)·S, so with
        // H = 297 mm, y = 0 maps to 841.88 pt and y = 297 maps to 0. Keep it as the right operand:
        // a matrix product is not commutative.
        AffineMatrix yFlip = new AffineMatrix(
                CONTENT_MM_TO_PT, 0,
                0, -CONTENT_MM_TO_PT,
                0,
                pageHMm * CONTENT_MM_TO_PT);
        return toOfd.multiply(yFlip);
    }

    /**
     * 任意仿射 `absolute/ofd → page`（`objectToPage(null, ctm, …)` 的别名，便于读意图）。
     *
     * @param ctm absolute/ofd 空间的变换矩阵
     */
    public static AffineMatrix absoluteToPage(
            AffineMatrix ctm,
            double pageX0Mm,
            double pageY0Mm,
            double pageHMm) {
        return objectToPage(null, ctm, pageX0Mm, pageY0Mm, pageHMm);
    }

    /**
     * 使用合并矩阵将单点 object 坐标变换到页面（PDF 点）。
     */
    public static double[] objectPointToPage(double xMm, double yMm, Box localBox, AffineMatrix ctm, double pageHMm) {
        AffineMatrix m = objectToPage(localBox, ctm, 0, 0, pageHMm);
        // The page offsets are fixed at 0 here.
        return m.transform(xMm, yMm);
    }

    /**
     * 由 6 元 double 数组快速构造 {@link AffineMatrix}（列序 [a,b,c,d,e,f]）。
     */
    public static AffineMatrix fromCtm(double[] ctm) {
        // A null array or one of any length other than 6 gives the identity without any error.
        if (ctm == null || ctm.length != 6) {
            return AffineMatrix.IDENTITY;
        }
        return new AffineMatrix(ctm[0], ctm[1], ctm[2], ctm[3], ctm[4], ctm[5]);
    }

    /**
     * 由左上角坐标与宽高构造 {@link Box}。
     */
    public static Box boundary(double topLeftX, double topLeftY, double width, double height) {
        return new Box(topLeftX, topLeftY, width, height);
    }


}
