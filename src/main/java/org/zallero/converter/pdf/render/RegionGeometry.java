package org.zallero.converter.pdf.render;

import java.util.List;

import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.Box;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.graph.pathObj.CT_Path;
import org.zallero.core.pageDescription.clips.Area;
import org.zallero.core.pageDescription.clips.ClipAble;
import org.zallero.core.text.TextCode;
import org.zallero.core.text.text.CT_Text;

/**
 * 区域几何辅助：计算裁剪区域在页坐标下的近似外接矩形。
 */
final class RegionGeometry {

    /** 文本字号缺失时的估算字号（mm），约 10pt。 */
    private static final double FALLBACK_TEXT_SIZE_MM = 3.528d;
    /** 文本横向包络系数。 */
    private static final double TEXT_WIDTH_SLACK = 1.10d;
    /** 文本纵向包络系数。 */
    private static final double TEXT_HEIGHT_SLACK = 1.20d;

    private RegionGeometry() {
    }

    /**
     * OFD 度量矩形（画布 mm）经 toPage 仿射映射后的页坐标 Box 外接矩形。
     *
     * @param x      OFD x（mm）
     * @param y      OFD y（mm）
     * @param width  宽（mm）
     * @param height 高（mm）
     * @param toPage OFD mm 至页 pt 仿射
     * @return 页坐标外接 Box
     */
    static Box boxToPage(double x, double y, double width, double height, AffineMatrix toPage) {
        // All four corners are mapped because toPage may rotate or flip. The min/max of the
        // corners gives the bounding box.
        double[] p1 = toPage.transform(x, y);
        double[] p2 = toPage.transform(x + width, y);
        double[] p3 = toPage.transform(x, y + height);
        double[] p4 = toPage.transform(x + width, y + height);
        double minX = Math.min(Math.min(p1[0], p2[0]), Math.min(p3[0], p4[0]));
        double maxX = Math.max(Math.max(p1[0], p2[0]), Math.max(p3[0], p4[0]));
        double minY = Math.min(Math.min(p1[1], p2[1]), Math.min(p3[1], p4[1]));
        double maxY = Math.max(Math.max(p1[1], p2[1]), Math.max(p3[1], p4[1]));
        // Width and height are never negative here, even when the mapping flips an axis.
        return new Box(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * ofdrw版 Area 页坐标 Box；文本用 TextCode 逐字几何，路径用其 Boundary。
     *
     * @param area   ofdrw版区域（可空）
     * @param toPage OFD mm 至页 pt 仿射
     * @return 页坐标 Box；无可解析几何返回 null
     */
    static Box areaBox(Area area, AffineMatrix toPage) {
        if (area == null) {
            return null;
        }
        ClipAble clip = area.getClipObj();
        // Only text and path clip objects yield geometry. Any other clip type gives null.
        if (clip instanceof CT_Text) {
            return textBox((CT_Text) clip, toPage);
        }
        if (clip instanceof CT_Path) {
            return boundaryBox(((CT_Path) clip).getBoundary(), toPage);
        }
        return null;
    }

    /**
     * 文本图元包络 Box。使用 OFD 逐字坐标，字号与文本长度共同决定包络；
     * 有 Boundary 时以其裁剪包络，裁剪后为空则退回 Boundary。
     *
     * @param text    ofdrw版文本图元
     * @param toPage  OFD mm 至页 pt 仿射
     * @return 页坐标 Box
     */
    static Box textBox(CT_Text text, AffineMatrix toPage) {
        ST_Box boundary = text.getBoundary();
        List<TextCode> codes = text.getTextCodes();
        if (codes == null || codes.isEmpty()) {
            return boundaryBox(boundary, toPage);
        }

        // Infinite sentinels: if no text code is usable, min stays above max and the Boundary
        // fallback is taken.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double size = text.getSize() == null || text.getSize() <= 0d
                ? FALLBACK_TEXT_SIZE_MM
                : text.getSize();
        for (TextCode code : codes) {
            if (code == null || code.getX() == null || code.getY() == null
                    || code.getContent() == null) {
                continue;
            }
            // Empty content still counts as one glyph, and code points are counted, so a surrogate
            // pair is one glyph. For example, "AB" at size 5 mm gives a width of 11 mm and a
            // height of 6 mm.
            int glyphs = Math.max(1, code.getContent().codePointCount(0, code.getContent().length()));
            double width = glyphs * size * TEXT_WIDTH_SLACK;
            double height = size * TEXT_HEIGHT_SLACK;
            minX = Math.min(minX, code.getX());
            maxX = Math.max(maxX, code.getX() + width);
            // The code's y is treated as the baseline, so the box extends upward from it by the
            // height.
            minY = Math.min(minY, code.getY() - height);
            maxY = Math.max(maxY, code.getY());
        }
        // True only when at least one text code was accepted.
        if (!(minX > maxX) && !(minY > maxY)) {
            if (boundaryBox(boundary, toPage) != null) {
                // The estimated box is intersected with a complete Boundary.
                minX = Math.max(minX, boundary.getTopLeftX());
                maxX = Math.min(maxX, boundary.getTopLeftX() + boundary.getWidth());
                minY = Math.max(minY, boundary.getTopLeftY());
                maxY = Math.min(maxY, boundary.getTopLeftY() + boundary.getHeight());
                // If the estimate and the Boundary do not overlap, the Boundary alone is used.
                if (minX > maxX || minY > maxY) {
                    return boundaryBox(boundary, toPage);
                }
            }
            return boxToPage(minX, minY, maxX - minX, maxY - minY, toPage);
        }
        return boundaryBox(boundary, toPage);
    }

    /**
     * ST_Box 页坐标外接 Box。
     *
     * @param boundary OFD 度量矩形（可空）
     * @param toPage   OFD mm 至页 pt 仿射
     * @return 页坐标 Box；boundary 为空或不完整返回 null
     */
    static Box boundaryBox(ST_Box boundary, AffineMatrix toPage) {
        // Any missing field means no usable box.
        if (boundary == null || boundary.getTopLeftX() == null || boundary.getTopLeftY() == null
                || boundary.getWidth() == null || boundary.getHeight() == null) {
            return null;
        }
        return boxToPage(boundary.getTopLeftX(), boundary.getTopLeftY(),
                boundary.getWidth(), boundary.getHeight(), toPage);
    }

    /**
     * 区域是否为文本对象。
     *
     * @param clip 区域底层几何
     * @return 是文本对象返回 true
     */
    static boolean isText(Object clip) {
        return clip instanceof CT_Text;
    }

    /**
     * 区域是否为路径对象。
     *
     * @param clip 区域底层几何
     * @return 是路径对象返回 true
     */
    static boolean isPath(Object clip) {
        return clip instanceof CT_Path;
    }
}
