/*
 * Groups consecutive glyphs into one OFD text object and writes that object out. For each new
 * glyph the caller checks accepts, calls add when it passes, and calls build once the run closes.
 * accepts compares each glyph with the first one added, so that first glyph fixes the size, linear
 * transform and baseline for the whole run. add folds every glyph into running extents that build
 * turns into the Boundary, and build writes one TextCode holding a start point plus per-glyph
 * deltas, adding CGTransform entries when code units and glyph ids need mapping. TextRunStyle
 * holds the fill and stroke settings and decides, by comparing the rgb bytes that would be
 * written, whether two runs may share one object.
 */
package org.zallero.converter.pdf.textobj;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.zallero.core.basicStructure.pageObj.layer.block.TextObject;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.pageDescription.clips.Clips;
import org.zallero.core.pageDescription.color.color.CT_Color;
import org.zallero.core.text.CT_CGTransform;
import org.zallero.core.text.TextCode;
import org.zallero.graphics2d.OFDPageGraphics2D;

/**
 * 连续文本对象构建器。进入同一文本对象的字形必须共享同一字号与 CTM 线性分量，
 * 且位于同一基线；若不满足则封口，下一字符新开文本对象。
 */
public final class TextRunBuilder {

    /** 单段最大字形数。 */
    public static final int MAX_GLYPHS_PER_RUN = Integer.getInteger("zallero.textobj.maxGlyphs", 2000);

    /** 占位字符。 */
    static final String PLACEHOLDER = "\u00A4";

    /** Boundary 留白比例。 */
    private static final double PADDING_RATIO = 0.01;

    /** 文本对象坐标系下单个字形的宽度（em）。 */
    private static final double OBJECT_EM_WIDTH = 1.0;

    private static final double BOUNDARY_PADDING = 0.01;

    /**
     * Passed to the gid tracker with every CGTransform Glyphs element that build registers.
     */
    private final PDFont font;
    private final TextRunStyle style;
    private final OFDPageGraphics2D pageGraphics;
    private final List<Object[]> pendingGidNodes = new ArrayList<>();
    /**
     * Written onto the built object only when non-null, so setClips must be called before build to
     * take effect.
     */
    private Clips clips = null;
    private final List<Glyph> glyphs = new ArrayList<>();
    /**
     * The union of glyph render boxes starts inverted, so the first non-null box replaces it. If
     * no glyph has a box it stays inverted, and build's min/max against the origin extents then
     * picks the origin values.
     */
    private double minX = Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;
    /** 首字符文本对象坐标系下的字符原点边界。 */
    private double minObjX = 0.0d;
    private double maxObjX = 0.0d;
    private double minObjY = 0.0d;
    private double maxObjY = 0.0d;
    /** 字符原点范围，Boundary 需同时覆盖字符原点与渲染盒。 */
    private double minOriginX = Double.MAX_VALUE;
    private double minOriginY = Double.MAX_VALUE;
    private double maxOriginX = -Double.MAX_VALUE;
    private double maxOriginY = -Double.MAX_VALUE;
    /**
     * The first glyph added. Every acceptance test, the object's Size and CTM, and the start
     * coordinate are all taken from it.
     */
    private Glyph first;
    /** 基线以上的最大上伸与基线以下的最大下伸。 */
    private double ascent = 0.0d;
    /**
     * Both are maxima over all glyphs starting from zero, so a negative ascent or descent can
     * never pull the Boundary inside the origins.
     */
    private double descent = 0.0d;

    /**
     * The style is held unchanged for the whole run and only written by build; accepts checks
     * geometry alone.
     */
    TextRunBuilder(PDFont font, TextRunStyle style, OFDPageGraphics2D pageGraphics) {
        this.font = font;
        this.style = style;
        this.pageGraphics = pageGraphics;
    }

    /** 设置文本对象裁剪。 */
    void setClips(Clips clips) {
        this.clips = clips;
    }

    /** 判断是否可与首字合并：超上限、字号不同、基线不在容差内或线性变换不同时拒绝。 */
    boolean accepts(Glyph glyph) {
        if (glyph == null) {
            return false;
        }
        // The cap counts glyphs already held, so a run never exceeds MAX_GLYPHS_PER_RUN, which
        // defaults to 2000 and can be set through the system property zallero.textobj.maxGlyphs.
        if (glyphs.size() >= MAX_GLYPHS_PER_RUN) {
            return false;
        }
        // An empty builder takes any non-null glyph, which then becomes the reference for later
        // checks.
        if (first == null) {
            return true;
        }
        return sameSize(glyph.em, first.em)
                && sameBaseline(glyph, first)
                && sameLinear(glyph.linear, first.linear);
    }

    private static boolean sameSize(double a, double b) {
        // The tolerance is one millionth of the larger magnitude. For example, 12 and 12.00001
        // differ by 1e-5 against a tolerance of 1.2e-5 and match. Two zero sizes also match, since
        // the difference and the tolerance are both zero.
        double tol = 1.0e-6d * Math.max(Math.abs(a), Math.abs(b));
        return Math.abs(a - b) <= tol;
    }

    /** 判断字形是否平行排列在同一 OFD 文本基线，而非仅纵坐标相同。 */
    private static boolean sameBaseline(Glyph glyph, Glyph base) {
        // Maps the origin offset into the base glyph's object space and keeps only its y part, so
        // a rotated line whose glyphs change page y still counts as one baseline. With an identity
        // linear part and em 12, an offset of 5 across the baseline passes (limit 6) and an offset
        // of 7 fails.
        double dy = linearCoord(base.linear, glyph.originX - base.originX,
                glyph.originY - base.originY, false);
        return Math.abs(dy) <= Math.abs(base.em) * 0.5d;
    }

    /** 判断两字形的线性变换是否在容差内一致。 */
    private static boolean sameLinear(AffineTransform a, AffineTransform b) {
        if (a == null || b == null) {
            // Two null transforms match; a null against a non-null does not.
            return a == b;
        }
        // An absolute tolerance applies to the four linear entries only. Translation is left out
        // because origins are tested separately by sameBaseline.
        double tol = 1.0e-3d;
        return Math.abs(a.getScaleX() - b.getScaleX()) <= tol
                && Math.abs(a.getShearY() - b.getShearY()) <= tol
                && Math.abs(a.getShearX() - b.getShearX()) <= tol
                && Math.abs(a.getScaleY() - b.getScaleY()) <= tol;
    }

    /** 当前已收集字形数。 */
    int size() {
        return glyphs.size();
    }

    /** 追加字形。 */
    void add(Glyph glyph) {
        if (first == null) {
            first = glyph;
        }
        ascent = Math.max(ascent, glyph.ascent);
        descent = Math.max(descent, glyph.descent);
        glyphs.add(glyph);
        if (glyph.box != null) {
            // A glyph without a box adds nothing here and is covered only through the origin
            // extents below.
            minX = Math.min(minX, glyph.box.getMinX());
            minY = Math.min(minY, glyph.box.getMinY());
            maxX = Math.max(maxX, glyph.box.getMaxX());
            maxY = Math.max(maxY, glyph.box.getMaxY());
        }
        // 计算字符原点在首字符文本对象坐标系下的范围。
        try {
            // first is already set above, so the first glyph maps to offset (0,0). It leaves the
            // zero-initialised ranges unchanged except maxObjX, which becomes one em.
            Point2D o = first.linear.createInverse().deltaTransform(
                    new Point2D.Double(glyph.originX - first.originX,
                            glyph.originY - first.originY), null);
            minObjX = Math.min(minObjX, o.getX());
            minObjY = Math.min(minObjY, o.getY());
            maxObjX = Math.max(maxObjX, o.getX() + OBJECT_EM_WIDTH);
            maxObjY = Math.max(maxObjY, o.getY());
        } catch (NoninvertibleTransformException ignored) {
            // 线性部分不可逆时忽略。
        }
        // Along x the range spans the origin to the origin plus em, so the advance of the last
        // glyph is covered. Taking both the min and the max keeps this right when em is negative.
        minOriginX = Math.min(minOriginX, Math.min(glyph.originX, glyph.originX + glyph.em));
        minOriginY = Math.min(minOriginY, glyph.originY);
        maxOriginX = Math.max(maxOriginX, Math.max(glyph.originX, glyph.originX + glyph.em));
        maxOriginY = Math.max(maxOriginY, glyph.originY);
    }

    /** 构建文本对象。 */
    TextObject build(ST_ID id, boolean forceCgTransform) {
        // Same as the three-argument form, but no Glyphs elements are registered.
        return build(id, forceCgTransform, null);
    }

    /**
     * 构建文本对象；gidTracker 不为空时登记各 CGTransform 的 Glyphs 元素。
     */
    TextObject build(ST_ID id, boolean forceCgTransform, OfdPageDrawer.GidTracker gidTracker) {
        TextObject text = new TextObject(id);
        // Because this reads first, build needs at least one prior add.
        Glyph g0 = first;
        // An identity or pure y-flip linear part writes no CTM. Any other linear part writes one
        // and places all coordinates in object space.
        boolean hasCtm = !isIdentityLinear(g0.linear);
        // 字号取首字符尺寸。
        double size = objectSize(g0);
        text.setSize(nz(size));
        // Boundary 覆盖渲染盒、字符原点及上伸/下伸范围，并留少量边距。
        double topY = g0.originY - ascent;
        double bottomY = Math.max(maxY, maxOriginY + descent);
        double boxMinX = Math.min(minX, minOriginX);
        double boxMinY = Math.min(minY, topY);
        double boxMaxX = Math.max(maxX, maxOriginX);
        double boxMaxY = Math.max(bottomY, topY);
        double w = boxMaxX - boxMinX;
        double h = boxMaxY - boxMinY;
        // Worked example: boxes and origins spanning x 10 to 110 give w 100 and padX 1.0001. The
        // Boundary x then becomes nz(8.9999) = 9.0 and its width nz(102.0002) = 102.0.
        double padX = Math.abs(w) * PADDING_RATIO + 1.0e-4d;
        double padY = Math.abs(h) * PADDING_RATIO + 1.0e-4d;
        // The rounded corner is what coordinates are measured from, so the TextCode positions line
        // up with the Boundary as written.
        double bx = nz(boxMinX - padX);
        double by = nz(boxMinY - padY);
        text.setBoundary(new org.zallero.core.basicType.ST_Box(
                bx, by, nz(w + 2 * padX), nz(h + 2 * padY)));
        // PDF 是 y 向上、OFD 是 y 向下，线性部分 [a,b;c,d] 映射到 OFD CTM [a,-c,b,-d]。
        double stampX;
        double stampY;
        // Stays identity unless a CTM is written. The delta loop below uses it either way, so
        // without a CTM the deltas are plain page offsets.
        AffineTransform objectToPage = new AffineTransform();
        if (hasCtm) {
            ST_Array ctm = ctmLinear(g0.linear);
            text.setCTM(ctm);
            // TextCode 坐标位于 CTM 作用前的文本对象坐标系内。
            objectToPage = new AffineTransform(
                    ctm.get(0).doubleValue(), ctm.get(1).doubleValue(),
                    ctm.get(2).doubleValue(), ctm.get(3).doubleValue(), 0.0, 0.0);
            // The start point is the first origin's offset from the Boundary corner, taken through
            // the inverse of the CTM matrix. If that matrix is singular, linearCoord returns the
            // page offset unchanged.
            stampX = nz(linearCoord(objectToPage, g0.originX - bx, g0.originY - by, true));
            stampY = nz(linearCoord(objectToPage, g0.originX - bx, g0.originY - by, false));
        } else {
            // 无 CTM：坐标相对 Boundary 原点。
            stampX = nz(g0.originX - bx);
            stampY = nz(g0.originY - by);
        }

        // 单个 TextCode 携带起点与相邻字符差分。
        StringBuilder content = new StringBuilder();
        List<double[]> positions = new ArrayList<>(glyphs.size());
        for (Glyph g : glyphs) {
            // A glyph's unicode may hold zero, one or several chars, all appended in order; the
            // code positions computed later count these chars.
            content.append(g.unicode);
            positions.add(new double[]{g.originX, g.originY});
        }
        TextCode code = new TextCode();
        code.setContent(content.toString());
        code.setCoordinate(stampX, stampY);
        // A run of one glyph gets no DeltaX or DeltaY, only the start coordinate.
        if (glyphs.size() > 1) {
            double[] dx = new double[glyphs.size() - 1];
            double[] dy = new double[glyphs.size() - 1];
            for (int i = 1; i < glyphs.size(); i++) {
                double cx = positions.get(i)[0] - positions.get(i - 1)[0];
                double cy = positions.get(i)[1] - positions.get(i - 1)[1];
                // Deltas are offsets from the previous glyph, mapped through the inverse of the
                // object's CTM like the start point (identity without one). Origins at x 10, 22
                // and 34 on one baseline give DeltaX [12, 12] and DeltaY [0, 0].
                dx[i - 1] = linearCoord(objectToPage, cx, cy, true);
                dy[i - 1] = linearCoord(objectToPage, cx, cy, false);
            }
            code.setDeltaX(toArray(dx));
            code.setDeltaY(toArray(dy));
        }
        text.setFill(style.fill);
        text.setStroke(style.stroke);
        // Exact rgb components are written when they exist; for colour spaces that rgbOf does not
        // handle, the awt approximation is written instead.
        if (style.fillColor != null || style.fillAwt != null) {
            text.setFillColor(style.fillColor());
        }
        if (style.strokeColor != null || style.strokeAwt != null) {
            text.setStrokeColor(style.strokeColor());
        }
        if (style.stroke) {
            text.setLineWidth(style.lineWidth);
        }
        // Alpha is written only below 255, so fully opaque text carries no Alpha value.
        if (style.alpha < 255) {
            text.setAlpha(style.alpha);
        }

        // 计算各字形在内容中的编码位置与编码数。
        int[] codePositions = new int[glyphs.size()];
        int[] codeCounts = new int[glyphs.size()];
        int pos = 0;
        for (int i = 0; i < glyphs.size(); i++) {
            Glyph g = glyphs.get(i);
            // Example: glyphs with unicode "a", "ff" and "b" give positions 0, 1 and 3 with counts
            // 1, 2 and 1.
            codePositions[i] = pos;
            codeCounts[i] = g.unicode.length();
            pos += g.unicode.length();
        }
        // 强制或存在一字形对应多个编码时写入 CGTransform。
        if (forceCgTransform || needsCgTransform(codeCounts)) {
            for (CT_CGTransform transform : makeTransforms(codePositions, codeCounts, glyphs)) {
                text.addCGTransform(transform);
                if (gidTracker != null) {
                    // Only Glyphs elements that exist are handed to the tracker, together with the
                    // font and the transform's glyph id array.
                    org.dom4j.Element glyphsElement = transform.getOFDElement("Glyphs");
                    if (glyphsElement != null) {
                        gidTracker.track(font, glyphsElement, transform.getGlyphs());
                    }
                }
            }
        }
        text.addTextCode(code);
        if (clips != null) {
            text.setClips(clips);
        }
        return text;
    }

    private static boolean needsCgTransform(int[] codeCounts) {
        for (int count : codeCounts) {
            // Any count other than one needs a mapping, including zero for a glyph with an empty
            // string.
            if (count != 1) {
                return true;
            }
        }
        return false;
    }

    private static List<CT_CGTransform> makeTransforms(
            int[] codePositions, int[] codeCounts, List<Glyph> glyphs) {
        // 连续的单编码字形合为一个 CGTransform；多编码字形各自单独一个。
        List<CT_CGTransform> list = new ArrayList<>();
        // With counts [1,1,2,1] and positions [0,1,2,4] this yields three entries: position 0 with
        // two codes and two glyphs, position 2 with two codes and one glyph, and position 4 with
        // one code and one glyph.
        int i = 0;
        while (i < glyphs.size()) {
            int start = i;
            List<Integer> gids = new ArrayList<>();
            int codes = 0;
            while (i < glyphs.size() && codeCounts[i] == 1) {
                gids.add(glyphs.get(i).gid);
                codes++;
                i++;
            }
            // codes is zero only when the glyph at i is not single-coded. That glyph then gets an
            // entry of its own with its own code count, and i always advances, so the loop ends.
            if (codes == 0) {
                gids.add(glyphs.get(i).gid);
                list.add(new CT_CGTransform()
                        .setCodePosition(codePositions[i])
                        .setCodeCount(codeCounts[i])
                        .setGlyphCount(1)
                        .setGlyphs(new ST_Array(gids.get(0))));
                i++;
            } else {
                list.add(new CT_CGTransform()
                        .setCodePosition(codePositions[start])
                        .setCodeCount(codes)
                        .setGlyphCount(gids.size())
                        .setGlyphs(toArray(gids)));
            }
        }
        return list;
    }

    /** 纵向镜像求 OFD CTM。 */
    private static ST_Array ctmLinear(AffineTransform linear) {
        // Negating the second and fourth entries mirrors vertically, so shearY 0.5 and scaleY 2
        // become -0.5 and -2. Translation is written as zero because position is carried by the
        // Boundary and the TextCode.
        return new ST_Array(
                nz(linear.getScaleX()), nz(-linear.getShearY()),
                nz(linear.getShearX()), nz(-linear.getScaleY()),
                0d, 0d);
    }

    /**
     * 文本对象 Size：首字符字号按其线性映射 y 基向量长度归一。
     */
    private static double objectSize(Glyph glyph) {
        // This is the length of the y basis vector (shearX, scaleY). With scaleY -2 and no shear
        // it is 2, so an em of 24 gives Size 12. A length at or below 1e-9 falls back to the raw
        // em.
        double unit = Math.hypot(glyph.linear.getShearX(), glyph.linear.getScaleY());
        return unit > 1.0e-9d ? glyph.em / unit : glyph.em;
    }

    /** 将页面坐标差经线性变换的逆映射到文本对象坐标，不可逆时原样返回。 */
    static double linearCoord(AffineTransform linear, double dx, double dy, boolean x) {
        try {
            // deltaTransform ignores translation, so only the inverse linear part acts on the
            // offset. Both coordinates are computed, and the flag picks which one is returned.
            Point2D p = linear.createInverse().deltaTransform(
                    new Point2D.Double(dx, dy), null);
            return x ? p.getX() : p.getY();
        } catch (NoninvertibleTransformException e) {
            return x ? dx : dy;
        }
    }

    /** 判断线性部分是否为恒等或仅 Y 翻转。 */
    static boolean isIdentityLinear(AffineTransform linear) {
        double tol = 1.0e-3d;
        // A y-flip with scaleY -1 counts the same as identity, so such text gets no CTM and uses
        // plain Boundary-relative coordinates.
        boolean identity = Math.abs(linear.getScaleX() - 1) < tol
                && Math.abs(linear.getScaleY() - 1) < tol
                && Math.abs(linear.getShearX()) < tol
                && Math.abs(linear.getShearY()) < tol;
        boolean flipped = Math.abs(linear.getScaleX() - 1) < tol
                && Math.abs(linear.getScaleY() + 1) < tol
                && Math.abs(linear.getShearX()) < tol
                && Math.abs(linear.getShearY()) < tol;
        return identity || flipped;
    }

    /** 保留三位小数，并去除负零。 */
    static double nz(double v) {
        // Rounds to three decimals with halves going toward positive infinity. For example,
        // 1.23456 becomes 1.235 and -1.2345 becomes -1.234.
        double r = Math.round(v * 1000d) / 1000d;
        return r == 0d ? 0d : r;
    }

    private static ST_Array toArray(double[] arr) {
        Double[] num = new Double[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // Each value is rounded to three decimals on its own before it is stored.
            num[i] = nz(arr[i]);
        }
        return new ST_Array(num);
    }

    private static ST_Array toArray(List<Integer> arr) {
        Integer[] num = new Integer[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            num[i] = arr.get(i);
        }
        return new ST_Array(num);
    }

    /**
     * 单字形渲染片段描述。
     */
    static final class Glyph {
        /**
         * Per-glyph record set once in the constructor. originX and originY are page coordinates
         * that accepts, add and build all measure against the first glyph's.
         */
        final String unicode;
        final int gid;
        final double originX;
        final double originY;
        /** 该字形的字号尺寸，用于判定段内统一字号。 */
        final double em;
        /** 字形线性变换。 */
        final AffineTransform linear;
        /** 字形渲染盒。 */
        final java.awt.geom.Rectangle2D box;
        /** 基线以上的上伸高度。 */
        final double ascent;
        /** 基线以下的下伸深度。 */
        final double descent;

        Glyph(String unicode, int gid, double originX, double originY,
              double em, AffineTransform linear,
              java.awt.geom.Rectangle2D box,
              double ascent, double descent) {
            this.unicode = unicode;
            this.gid = gid;
            this.originX = originX;
            this.originY = originY;
            this.em = em;
            this.linear = linear;
            this.box = box;
            this.ascent = ascent;
            this.descent = descent;
        }
    }

    /**
     * 连续文本可合并的填充/描边样式签名。
     * 文本对象只有一套字色；此处按写入 OFD 的 rgb 字节比对，任一样式不同即断段。
     */
    static final class TextRunStyle {

        final boolean fill;
        final boolean stroke;
        /** 填充色 OFD rgb 分量，不可取时为 null，改用 awt 近似。 */
        final float[] fillColor;
        /** 描边色同上。 */
        final float[] strokeColor;
        /** awt 近似色，rgb 分量不可取时使用。 */
        final Color fillAwt;
        final Color strokeAwt;
        final double lineWidth;
        final int alpha;

        /**
         * Both the exact components and the awt approximation are computed here. Wherever both are
         * read, the exact array wins whenever rgbOf could produce it.
         */
        TextRunStyle(boolean fill, boolean stroke,
                     PDColor fillColor, PDColor strokeColor,
                     double lineWidth, int alpha) {
            this.fill = fill;
            this.stroke = stroke;
            this.fillColor = rgbOf(fillColor);
            this.strokeColor = rgbOf(strokeColor);
            this.fillAwt = awtApprox(fillColor);
            this.strokeAwt = awtApprox(strokeColor);
            this.lineWidth = lineWidth;
            this.alpha = alpha;
        }

        /** 两段样式可否并入同一文本对象（即按 OFD 颜色字节一致）。 */
        boolean sameAs(TextRunStyle other) {
            // Alpha must match exactly. Line width is compared only when stroking, and each colour
            // only when its paint is enabled, so an unused fill or stroke colour never splits a
            // run.
            if (other == null
                    || this.fill != other.fill
                    || this.stroke != other.stroke
                    || this.alpha != other.alpha) {
                return false;
            }
            if (this.stroke && Math.abs(this.lineWidth - other.lineWidth) > 1.0e-6d) {
                return false;
            }
            if (this.fill && !sameColor(this.fillColor, this.fillAwt,
                    other.fillColor, other.fillAwt)) {
                return false;
            }
            return !this.stroke || sameColor(this.strokeColor, this.strokeAwt,
                    other.strokeColor, other.strokeAwt);
        }

        /**
         * 按 OFD 颜色字节比对。
         */
        private static boolean sameColor(float[] rgb1, Color awt1,
                                          float[] rgb2, Color awt2) {
            int[] c1 = ofdRgb(rgb1, awt1);
            int[] c2 = ofdRgb(rgb2, awt2);
            return c1[0] == c2[0] && c1[1] == c2[1] && c1[2] == c2[2];
        }

        /** 取该色写入 OFD 时的 rgb 字节（精确分量优先，否则 awt）。 */
        private static int[] ofdRgb(float[] rgb, Color approx) {
            if (rgb != null) {
                // Rounding to the nearest integer matches toOfdColor, so colours that round to the
                // same byte compare equal; 127.6 and 128.4 both give 128.
                return new int[]{
                        java.lang.Math.round(rgb[0]), java.lang.Math.round(rgb[1]), java.lang.Math.round(rgb[2])};
            }
            // The constructor fills approx from awtApprox, which gives black for a missing colour,
            // so with the shown constructor approx is set here.
            return new int[]{approx.getRed(), approx.getGreen(), approx.getBlue()};
        }

        CT_Color fillColor() {
            return toOfdColor(fillColor, fillAwt);
        }

        CT_Color strokeColor() {
            return toOfdColor(strokeColor, strokeAwt);
        }

        private static CT_Color toOfdColor(float[] rgb, Color approx) {
            if (rgb != null) {
                return new CT_Color().setValue(new ST_Array(
                        java.lang.Math.round(rgb[0]),
                        java.lang.Math.round(rgb[1]),
                        java.lang.Math.round(rgb[2])));
            }
            return new CT_Color().setValue(new ST_Array(
                    approx.getRed(), approx.getGreen(), approx.getBlue()));
        }

        /**
         * 取 PDF 色的 OFD rgb 分量（不经 awt 转换）。
         * 支持 DeviceGray/RGB/CMYK；其他色彩空间返回 null，走 awt 近似。
         */
        private static float[] rgbOf(PDColor color) {
            if (color == null) {
                return null;
            }
            org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace cs = color.getColorSpace();
            if (cs == null) {
                return null;
            }
            String name = cs.getName();
            float[] comps = color.getComponents();
            // Components are clamped to 0..1 and scaled to 0..255. Gray 0.5 gives 127.5 for all
            // three channels, which is written as 128.
            if ("DeviceGray".equals(name) && comps.length >= 1) {
                float v = clamp01(comps[0]) * 255f;
                return new float[]{v, v, v};
            }
            if ("DeviceRGB".equals(name) && comps.length >= 3) {
                return new float[]{
                        clamp01(comps[0]) * 255f,
                        clamp01(comps[1]) * 255f,
                        clamp01(comps[2]) * 255f};
            }
            if ("DeviceCMYK".equals(name) && comps.length >= 4) {
                // 近似 CMYK→RGB（不嵌 ICC）。
                float k = clamp01(comps[3]);
                return new float[]{
                        (1f - clamp01(comps[0])) * (1f - k) * 255f,
                        (1f - clamp01(comps[1])) * (1f - k) * 255f,
                        (1f - clamp01(comps[2])) * (1f - k) * 255f};
            }
            // Spaces other than these three, and inputs with too few components, return null so
            // the awt approximation is used.
            return null;
        }

        /** awt 近似色，无法转换时为黑色。 */
        private static Color awtApprox(PDColor color) {
            if (color == null) {
                return Color.BLACK;
            }
            try {
                // toRGB yields a packed rgb int. If it throws, the exact components are used with
                // their fractions truncated by the int casts, and black is the last fallback.
                return new Color(color.toRGB());
            } catch (java.io.IOException | RuntimeException e) {
                float[] rgb = rgbOf(color);
                if (rgb != null) {
                    return new Color((int) rgb[0], (int) rgb[1], (int) rgb[2]);
                }
                return Color.BLACK;
            }
        }

        private static float clamp01(float v) {
            // Keeps components inside 0..1 before scaling, so out-of-range PDF values cannot push
            // a channel below 0 or above 255.
            return v < 0f ? 0f : (v > 1f ? 1f : v);
        }
    }
}
