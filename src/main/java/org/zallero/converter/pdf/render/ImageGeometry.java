package org.zallero.converter.pdf.render;

import java.util.ArrayList;
import java.util.List;

import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.Box;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_Box;

/**
 * OFD 图像对象几何工具。
 *
 * <p>OFD 的图像对象以单位方形 (0,0)-(1,1) 定义像素空间，再通过页面 CTM、
 * Boundary 与图像元素 CTM 映射到页面。这里集中实现该规则。</p>
 */
public final class ImageGeometry {

    private ImageGeometry() {
    }

    /**
     * 计算 OFD 对象空间到 PDF 页面空间矩阵。
     *
     * @param ctm     图像元素自身 CTM
     * @param boundary 图像/路径元素 Boundary
     * @param context 当前渲染上下文
     * @return 对象空间到页面空间矩阵
     */
    public static AffineMatrix objectToPage(ST_Array ctm,
                                            ST_Box boundary,
                                            RenderContext context) {
        if (context == null) {
            throw new IllegalArgumentException("渲染上下文不能为空");
        }
        // Following the order noted in unitSquareToPage, the element CTM is applied before the
        // context's current CTM.
        AffineMatrix combined = elementCtm(ctm).multiply(context.getCurrentCtm());
        return CoordSystem.objectToPage(
                CoordSystem.boundary(boundaryX(boundary), boundaryY(boundary),
                        boundaryWidth(boundary), boundaryHeight(boundary)),
                combined, context.getPageX0Mm(), context.getPageY0Mm(),
                context.getPageHeightMm());
    }

    /**
     * 提取 Boundary 宽度。
     *
     * @param boundary OFD Boundary，可 null
     * @return 宽度；缺失时为 0
     */
    private static double boundaryWidth(ST_Box boundary) {
        return boundary == null || boundary.getWidth() == null
                ? 0 : boundary.getWidth();
    }

    /**
     * 提取 Boundary 高度。
     *
     * @param boundary OFD Boundary，可 null
     * @return 高度；缺失时为 0
     */
    private static double boundaryHeight(ST_Box boundary) {
        return boundary == null || boundary.getHeight() == null
                ? 0 : boundary.getHeight();
    }

    /**
     * 计算作用在单位方形上的 OFD 图像变换。
     *
     * <p>返回矩阵已包含 mm→PDF pt 的缩放与 Y 翻转。</p>
     *
     * @param ctm      图像元素自身 CTM
     * @param boundary 图像元素 Boundary
     * @param context  当前渲染上下文
     * @return 单位方形到 PDF 页面空间的矩阵
     */
    public static AffineMatrix unitSquareToPage(ST_Array ctm,
                                                ST_Box boundary,
                                                RenderContext context) {
        if (context == null) {
            throw new IllegalArgumentException("渲染上下文不能为空");
        }
        AffineMatrix elementCtm = elementCtm(ctm);
        // Only the boundary origin is used here. Width and height do not scale the unit square, so
        // the image size must come from the element CTM.
        double bx = boundary == null || boundary.getTopLeftX() == null
                ? 0 : boundary.getTopLeftX();
        double by = boundary == null || boundary.getTopLeftY() == null
                ? 0 : boundary.getTopLeftY();
        // 元素 CTM、平移到 Boundary（含页面原点）、当前 CTM，最后做 mm→pt 缩放与 Y 翻转。
        AffineMatrix translate = AffineMatrix.translate(
                bx + context.getPageX0Mm(), by + context.getPageY0Mm());
        AffineMatrix objectToOfd = elementCtm.multiply(translate)
                .multiply(context.getCurrentCtm());
        // This scales mm to pt, negates Y, and shifts by the page height. With a 297 mm page, f is
        // about 841.9 pt: OFD y = 0 maps to 841.9 and y = 297 maps to 0.
        AffineMatrix flip = new AffineMatrix(
                CoordSystem.CONTENT_MM_TO_PT, 0, 0, -CoordSystem.CONTENT_MM_TO_PT,
                0, context.getPageHeightMm() * CoordSystem.CONTENT_MM_TO_PT);
        return objectToOfd.multiply(flip);
    }

    /**
     * 为非轴对齐图像计算作用在单位方形上的矩阵。
     *
     * @param ctm 图像元素 CTM
     * @param boundary 图像元素 Boundary
     * @param context 当前渲染上下文
     * @return 单位方形到 PDF 页面空间的仿射矩阵
     */
    public static AffineMatrix rotatedUnitSquareToPage(ST_Array ctm,
                                                       ST_Box boundary,
                                                       RenderContext context) {
        if (context == null) {
            throw new IllegalArgumentException("渲染上下文不能为空");
        }
        // PDF 图像空间 y 向上：先把单位方形上下翻转（图像左下角对应 OFD 单位方形的 (0,1)），
        // 再与轴对齐图像一样经元素 CTM（含平移）、Boundary、当前 CTM 与 mm→pt 映射到页面。
        return new AffineMatrix(1, 0, 0, -1, 0, 1).multiply(unitSquareToPage(ctm, boundary, context));
    }

    /**
     * 判断图像元素是否只需要平移与缩放。
     *
     * @param ctm 图像元素 CTM
     * @return true 表示不需要旋转或剪切
     */
    public static boolean isAxisAligned(ST_Array ctm) {
        // A missing CTM or one without exactly 6 values counts as axis-aligned, which matches
        // elementCtm returning the identity.
        if (ctm == null || ctm.size() != 6) {
            return true;
        }
        Double[] values = ctm.toDouble();
        double b = values[1] == null ? 0d : values[1];
        double c = values[2] == null ? 0d : values[2];
        // Shear terms below 1e-9 are treated as zero so rounding noise does not force the rotated
        // path.
        return Math.abs(b) < 1e-9 && Math.abs(c) < 1e-9;
    }

    /**
     * 提取 Boundary 左侧坐标。
     *
     * @param boundary OFD Boundary，可 null
     * @return X 坐标；缺失时为 0
     */
    private static double boundaryX(ST_Box boundary) {
        return boundary == null || boundary.getTopLeftX() == null
                ? 0 : boundary.getTopLeftX();
    }

    /**
     * 提取 Boundary 上侧坐标。
     *
     * @param boundary OFD Boundary，可 null
     * @return Y 坐标；缺失时为 0
     */
    private static double boundaryY(ST_Box boundary) {
        return boundary == null || boundary.getTopLeftY() == null
                ? 0 : boundary.getTopLeftY();
    }

    /**
     * 取图像元素自身 CTM 矩阵。
     *
     * @param ctm OFD 图像对象 CTM，可为 null 或非 6 维
     * @return 6 维是仿射矩阵；否则返回恒等矩阵
     */
    public static AffineMatrix elementCtm(ST_Array ctm) {
        if (ctm == null || ctm.size() != 6) {
            return AffineMatrix.IDENTITY;
        }
        Double[] values = ctm.toDouble();
        double[] raw = new double[6];
        for (int i = 0; i < 6; i++) {
            // Null entries become 0. A missing scale term therefore collapses the image instead of
            // throwing.
            raw[i] = values[i] == null ? 0d : values[i];
        }
        return CoordSystem.fromCtm(raw);
    }

    /**
     * 计算单位方形变换后的轴对齐包围盒。
     *
     * @param toPage 单位方形到 PDF 页面的仿射矩阵
     * @return 包围盒；矩阵为 null 或包围盒退化时返回 null
     */
    public static Box unitSquareBox(AffineMatrix toPage) {
        if (toPage == null) {
            return null;
        }
        double[] p1 = toPage.transform(0d, 0d);
        double[] p2 = toPage.transform(1d, 0d);
        double[] p3 = toPage.transform(0d, 1d);
        double[] p4 = toPage.transform(1d, 1d);
        double minX = Math.min(Math.min(p1[0], p2[0]), Math.min(p3[0], p4[0]));
        double maxX = Math.max(Math.max(p1[0], p2[0]), Math.max(p3[0], p4[0]));
        double minY = Math.min(Math.min(p1[1], p2[1]), Math.min(p3[1], p4[1]));
        double maxY = Math.max(Math.max(p1[1], p2[1]), Math.max(p3[1], p4[1]));
        // A zero-width or zero-height result returns null, for example when the CTM has a = 0.
        if (maxX <= minX || maxY <= minY) {
            return null;
        }
        return new Box(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * 计算 Boundary 尺寸的矩形变换到页面后的轴对齐包围盒。
     *
     * @param boundary 图像 Boundary
     * @param toPage 页面变换矩阵（可包含元素 CTM）
     * @return Boundary 页面包围盒；Boundary 无效或包围盒退化时返回 null
     */
    public static Box boundaryBox(ST_Box boundary, AffineMatrix toPage) {
        if (boundary == null || boundary.getWidth() == null
                || boundary.getHeight() == null
                || boundary.getWidth() <= 0 || boundary.getHeight() <= 0) {
            return null;
        }
        double w = boundary.getWidth();
        double h = boundary.getHeight();
        // The corners start at (0, 0), not at the boundary origin, so the boundary offset must
        // already be part of toPage.
        double[] p1 = toPage.transform(0, 0);
        double[] p2 = toPage.transform(w, 0);
        double[] p3 = toPage.transform(0, h);
        double[] p4 = toPage.transform(w, h);
        double minX = Math.min(Math.min(p1[0], p2[0]), Math.min(p3[0], p4[0]));
        double maxX = Math.max(Math.max(p1[0], p2[0]), Math.max(p3[0], p4[0]));
        double minY = Math.min(Math.min(p1[1], p2[1]), Math.min(p3[1], p4[1]));
        double maxY = Math.max(Math.max(p1[1], p2[1]), Math.max(p3[1], p4[1]));
        return maxX > minX && maxY > minY
                ? new Box(minX, minY, maxX - minX, maxY - minY) : null;
    }

    /**
     * 计算 X 方向单位向量经线性变换后的长度缩放系数。
     *
     * @param toPage 单位方形到页面的仿射矩阵
     * @return 长度缩放系数；矩阵为 null 时返回 1
     */
    public static double unitScale(AffineMatrix toPage) {
        if (toPage == null) {
            return 1d;
        }
        // This measures only the image of the unit X vector: a = 3, b = 4 gives 5. Under
        // non-uniform scaling the Y direction can scale differently.
        return Math.hypot(toPage.getA(), toPage.getB());
    }

    /**
     * 转换虚线模式长度。
     *
     * @param dash OFD 虚线长度数组
     * @return 非空数组表示需要虚线；空数组表示实线
     */
    public static double[] dashArray(ST_Array dash) {
        if (dash == null || dash.size() == 0) {
            return new double[0];
        }
        List<String> items = dash.getArray();
        List<Double> values = new ArrayList<>(items.size());
        boolean positive = false;
        for (String item : items) {
            Double value = parseLength(item);
            double v = value == null || value < 0 ? 0 : value;
            positive = positive || v > 0;
            values.add(v);
        }
        // An all-zero or empty-after-parsing pattern such as "0 0" is returned as empty, which
        // means a solid line.
        if (!positive) {
            return new double[0];
        }
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * 宽容解析虚线模式中的单个长度。
     *
     * @param text OFD 数值文本或以 # 开头的十六进制值
     * @return 长度；无法识别或非有限值时返回 null
     */
    static Double parseLength(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        try {
            if (value.startsWith("#")) {
                // A leading # is read as a hexadecimal integer, so "#A" gives 10.0.
                return Double.valueOf(Integer.parseInt(
                        value.substring(1), 16));
            }
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
