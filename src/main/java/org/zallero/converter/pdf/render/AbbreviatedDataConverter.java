/*
 * Converts the operator list of an abbreviated path into page-space path segments. convert reads
 * the operators and hands each one to convertOperator along with the current point returned by the
 * previous call, collecting MoveTo, LineTo, CurveTo and ClosePath segments into a single list.
 * Coordinates pass through page, which rejects non-finite values and applies the matrix, and arcs
 * are delegated to ArcConverter. A bad operator is skipped, counted and reported rather than
 * aborting the path, and report logs each problem key only once per converter instance.
 */
package org.zallero.converter.pdf.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.ClosePath;
import org.zallero.converter.pdf.model.CurveTo;
import org.zallero.converter.pdf.model.LineTo;
import org.zallero.converter.pdf.model.MoveTo;
import org.zallero.converter.pdf.model.PathSegment;
import org.zallero.core.graph.pathObj.AbbreviatedData;
import org.zallero.core.graph.pathObj.OptVal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将 OFD 紧缩图形数据 {@code AbbreviatedData} 转换为页面坐标路径段。
 */
final class AbbreviatedDataConverter {

    private static final Logger logger = LoggerFactory.getLogger(AbbreviatedDataConverter.class);

    /**
     * Holds the problem keys already logged; a repeated key still increments problemCount but
     * produces no new log line.
     */
    private final Set<String> reportedProblems = ConcurrentHashMap.newKeySet();

    /**
     * Counts every reported problem, including repeats whose message was suppressed.
     */
    private int problemCount;

    List<PathSegment> convert(AbbreviatedData data, AffineMatrix toPage) {
        List<PathSegment> segments = new ArrayList<>();
        if (data == null) {
            return segments;
        }
        if (toPage == null) {
            throw new IllegalArgumentException("坐标换算矩阵不能为空");
        }

        List<OptVal> operators;
        try {
            operators = data.getRawOptVal();
        } catch (RuntimeException ex) {
            report("abbreviated-data-unreadable",
                    "紧缩图形数据无法读取，已跳过：" + ex.getMessage());
            return segments;
        }
        if (operators == null || operators.isEmpty()) {
            return segments;
        }

        // The current point in page coordinates, null before the first S/M and after C; each
        // operator receives it and replaces it with what it returns.
        double[] current = null;
        for (OptVal optVal : operators) {
            try {
                current = convertOperator(optVal, current, toPage, segments);
            } catch (RuntimeException ex) {
                report("abbreviated-data-operator",
                        "路径操作符非法，已跳过 " + describe(optVal) + "：" + ex.getMessage());
            }
        }
        return segments;
    }

    private double[] convertOperator(OptVal optVal, double[] current, AffineMatrix toPage,
                                     List<PathSegment> segments) {
        if (optVal == null || optVal.opt == null) {
            return current;
        }
        switch (optVal.opt) {
            // S and M are handled the same way: each starts a subpath and makes the transformed
            // point current.
            case "S":
            case "M": {
                double[] v = requireValues(optVal, 2);
                double[] p = page(toPage, v[0], v[1]);
                segments.add(new MoveTo(p[0], p[1]));
                return p;
            }
            case "L": {
                double[] v = requireValues(optVal, 2);
                double[] p = page(toPage, v[0], v[1]);
                ensureCurrent(current, p, segments);
                segments.add(new LineTo(p[0], p[1]));
                return p;
            }
            case "Q": {
                double[] v = requireValues(optVal, 4);
                double[] c = page(toPage, v[0], v[1]);
                double[] p = page(toPage, v[2], v[3]);
                ensureCurrent(current, p, segments);
                // Without a current point the subpath ensureCurrent opened starts at the endpoint.
                double[] s = current == null ? p : current;
                // Quadratic-to-cubic elevation places each cubic control point two thirds of the
                // way from an endpoint towards the quadratic control point; s=(0,0), c=(3,3),
                // p=(6,0) gives c1=(2,2) and c2=(4,2). Doing this after the affine transform gives
                // the same curve, because affine maps keep these ratios.
                double c1x = s[0] + (2.0 / 3.0) * (c[0] - s[0]);
                double c1y = s[1] + (2.0 / 3.0) * (c[1] - s[1]);
                double c2x = p[0] + (2.0 / 3.0) * (c[0] - p[0]);
                double c2y = p[1] + (2.0 / 3.0) * (c[1] - p[1]);
                segments.add(new CurveTo(c1x, c1y, c2x, c2y, p[0], p[1]));
                return p;
            }
            case "B": {
                double[] v = requireValues(optVal, 6);
                double[] c1 = page(toPage, v[0], v[1]);
                double[] c2 = page(toPage, v[2], v[3]);
                double[] p = page(toPage, v[4], v[5]);
                ensureCurrent(current, p, segments);
                segments.add(new CurveTo(c1[0], c1[1], c2[0], c2[1], p[0], p[1]));
                return p;
            }
            case "A": {
                // The operands are rx, ry, rotation in degrees, the large-arc and sweep flags (any
                // nonzero value is true), then the endpoint; current and end are page points,
                // which ArcConverter maps back to content space itself.
                double[] v = requireValues(optVal, 7);
                // With no current point the arc has no start, so only a MoveTo to its endpoint is
                // emitted.
                if (current == null) {
                    double[] p = page(toPage, v[5], v[6]);
                    segments.add(new MoveTo(p[0], p[1]));
                    report("arc-without-current-point",
                            "圆弧操作符缺少当前点，已退化为直线起点 " + describe(optVal));
                    return p;
                }
                double[] end = page(toPage, v[5], v[6]);
                List<ArcConverter.CurveSegment> curves = ArcConverter.toCubicSegments(
                        current[0], current[1],
                        v[0], v[1], v[2], v[3] != 0, v[4] != 0,
                        end[0], end[1], toPage);
                for (ArcConverter.CurveSegment curve : curves) {
                    segments.add(curve.toPathSegment());
                }
                return end;
            }
            case "C":
                segments.add(ClosePath.INSTANCE);
                // Returning null means that an L, Q or B after a close opens a new subpath at its
                // own endpoint, while an A degrades to a MoveTo.
                return null;
            case "CM":
                report("abbreviated-data-cm",
                        "紧缩图形数据中的 CM 操作符未实现，已跳过：" + describe(optVal));
                return current;
            // Unknown operators are reported and skipped without moving the current point.
            default:
                report("abbreviated-data-unknown",
                        "未知的路径操作符，已跳过：" + describe(optVal));
                return current;
        }
    }

    private void ensureCurrent(double[] current, double[] endpoint, List<PathSegment> segments) {
        if (current == null) {
            segments.add(new MoveTo(endpoint[0], endpoint[1]));
            report("path-without-start",
                    "路径缺少起点（S/M），已按首个端点补建子路径");
        }
    }

    /**
     * A missing or short operand array is reported and padded to count through OptVal.filling;
     * callers read only the first count values.
     */
    private double[] requireValues(OptVal optVal, int count) {
        double[] values = optVal.getValues();
        if (values == null || values.length < count) {
            report("abbreviated-data-operands",
                    "操作符 " + optVal.opt + " 操作数不足（需要 " + count + " 个），已按 0 补齐");
            values = OptVal.filling(values, count);
        }
        return values;
    }

    private double[] page(AffineMatrix toPage, double x, double y) {
        // convert catches this exception, so a non-finite coordinate drops only its own operator.
        if (!Double.isFinite(x) || !Double.isFinite(y)) {
            throw new IllegalArgumentException("坐标不是有限数值：(" + x + ", " + y + ")");
        }
        return toPage.transform(x, y);
    }

    private String describe(OptVal optVal) {
        if (optVal == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(optVal.opt));
        double[] values = optVal.getValues();
        if (values != null) {
            for (double value : values) {
                sb.append(' ').append(value);
            }
        }
        return sb.toString();
    }

    private void report(String key, String message) {
        problemCount++;
        // Set.add returns false for a key seen before, so only the first occurrence of each key is
        // logged.
        if (reportedProblems.add(key)) {
            logger.warn("[{}] {}", "OFD2PDF", message);
        }
    }

    /**
     * Totals every report across all convert calls on this instance, suppressed ones included.
     */
    int getProblemCount() {
        return problemCount;
    }
}
