/*
 * Every drawing call follows the same path. The shape or image is mapped by the current transform
 * into page millimetres and dropped if it misses the device-space clip. It then takes object IDs
 * from the shared OFDGraphicsDocument counter and is appended as a PathObject or ImageObject to
 * this page's layer, so the layer's child order equals call order. Each object stores its Boundary
 * in page coordinates and its path data or CTM relative to that boundary's top-left corner. It
 * gets a Clips child only when the clip cuts into it. Text is filled as glyph outlines, not
 * written as text objects.
 */
package org.zallero.graphics2d;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import org.dom4j.Element;
import org.zallero.core.basicStructure.doc.Document;
import org.zallero.core.basicStructure.pageObj.layer.PageBlockType;
import org.zallero.core.basicStructure.pageObj.layer.block.ImageObject;
import org.zallero.core.basicStructure.pageObj.layer.block.PathObject;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.graph.pathObj.AbbreviatedData;
import org.zallero.core.graph.pathObj.CT_Path;
import org.zallero.core.pageDescription.clips.CT_Clip;
import org.zallero.core.pageDescription.clips.Clips;
import org.zallero.core.pageDescription.color.color.CT_Color;
import org.zallero.pkg.container.OFDDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 以 Graphics2D 方式写出一页 OFD。
 * <p>
 * 设备空间即页面毫米坐标（左上角原点，y 向下）。填充与描边写为路径对象，图像写为图像对象，
 * 非纯色填充栅格化为图像对象；其余 Graphics2D 方法只维护状态。
 * 由 {@link #create()} 得到的句柄写入同一页。
 */
public class OFDPageGraphics2D extends Graphics2D {

    private static final Logger log = LoggerFactory.getLogger(OFDPageGraphics2D.class);

    /** 非纯色填充栅格化的分辨率（像素/毫米，约 200 dpi） */
    private static final double RASTER_PPM = 8;
    /** 栅格图像单边最大像素数 */
    private static final int RASTER_MAX_PIXELS = 4000;

    /** 本页页面对象 ID */
    public final ST_ID pageID;

    /**
     * Shared by every handle on every page; it issues the object IDs and stores image resources.
     */
    private final OFDGraphicsDocument doc;
    /** 本页内容图层，页面对象按绘制顺序追加 */
    private final Element layer;

    /**
     * Maps user coordinates to page millimetres; each handle owns its own instance, so changes
     * through one handle never move another.
     */
    private AffineTransform transform = new AffineTransform();
    private Paint paint = Color.BLACK;
    /**
     * Last solid colour given to setPaint. It stays unchanged while a gradient or other non-Color
     * paint is current, and it is what getColor reports.
     */
    private Color color = Color.BLACK;
    private Color background = Color.WHITE;
    /**
     * Only an AlphaComposite's alpha is used, multiplied into object opacity; its rule and any
     * other Composite kind are ignored.
     */
    private Composite composite = AlphaComposite.SrcOver;
    private Stroke stroke = new BasicStroke();
    /**
     * drawString turns text into outlines of this font, so its size is read in user units, which
     * are millimetres under an identity transform.
     */
    private Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    /** 设备空间裁剪区，null 表示不裁剪 */
    private Area clip;
    /**
     * Stored and handed back to callers only; nothing written to the page depends on these hints.
     */
    private RenderingHints hints = new RenderingHints(null);

    /**
     * Reached from OFDGraphicsDocument.newPage, which supplies the page ID and the Layer element
     * that receives every object.
     */
    OFDPageGraphics2D(OFDGraphicsDocument doc, ST_ID pageID, Element layer) {
        this.doc = doc;
        this.pageID = pageID;
        this.layer = layer;
    }

    /**
     * Copy used by create. Transform, clip and hints are duplicated so the child can change them
     * freely, while paint, stroke, font and composite are shared references.
     */
    private OFDPageGraphics2D(OFDPageGraphics2D g) {
        this(g.doc, g.pageID, g.layer);
        transform = new AffineTransform(g.transform);
        paint = g.paint;
        color = g.color;
        background = g.background;
        composite = g.composite;
        stroke = g.stroke;
        font = g.font;
        clip = g.clip == null ? null : new Area(g.clip);
        hints = (RenderingHints) g.hints.clone();
    }

    /** @return 目标 OFD 包目录 */
    public OFDDir getOfdDir() {
        return doc.getOfdDir();
    }

    /** @return 目标文档 Document.xml */
    public Document getDocument() {
        return doc.getDocument();
    }

    /** @return 文档内下一个对象 ID */
    public ST_ID newObjectId() {
        return doc.newId();
    }

    /**
     * 按绘制顺序追加一个已完成的页面对象。
     *
     * @param block 页面对象（TextObject 等）
     */
    public void appendPageBlock(PageBlockType block) {
        // The block is added as a dom4j Element, so it must be one, or the cast throws
        // ClassCastException. It lands after everything drawn so far.
        layer.add((Element) block);
    }

    /**
     * 写入图像资源（PNG）并登记到文档资源。
     *
     * @param image 图像
     * @return 资源 ID
     */
    public ST_ID addImageResource(BufferedImage image) throws IOException {
        return doc.addImage(image);
    }

    // ---------------------------------------------------------------- 绘制

    @Override
    public void fill(Shape s) {
        // A paint other than a solid Color cannot be written as a path fill colour, so it goes to
        // rasterization instead.
        if (!(paint instanceof Color)) {
            fillRaster(s);
            return;
        }
        Shape d = transform.createTransformedShape(s);
        Rectangle2D b = d.getBounds2D();
        // A shape whose device bounds have zero width or height, such as a horizontal line, covers
        // no area and writes nothing.
        if (b.getWidth() <= 0 || b.getHeight() <= 0) {
            return;
        }
        addPath(d, b, null, 0);
    }

    /**
     * Writes a real stroked path only when the paint is a solid Color, the stroke is a BasicStroke
     * and the transform scales equally in every direction. Otherwise the stroke's outline is
     * filled, because one OFD line width cannot express different scaling along x and y.
     */
    @Override
    public void draw(Shape s) {
        if (!(paint instanceof Color) || !(stroke instanceof BasicStroke) || !isSimilarity(transform)) {
            fill(stroke.createStrokedShape(s));
            return;
        }
        Shape d = transform.createTransformedShape(s);
        // Example: width 2 under scale(3, 3) has determinant 9 and linear scale 3, so it becomes a
        // 6 mm line; rotation alone leaves it at 2.
        double lineWidth = ((BasicStroke) stroke).getLineWidth() * linearScale();
        // 外接矩形含线宽、线帽与尖角
        Rectangle2D b = transform.createTransformedShape(stroke.createStrokedShape(s)).getBounds2D();
        // The stroked outline is what gets measured, so a horizontal line still has a height equal
        // to its line width and is not dropped, unlike in fill.
        if (b.isEmpty()) {
            return;
        }
        addPath(d, b, (BasicStroke) stroke, lineWidth);
    }

    /** 写出路径对象：bs 为 null 时填充，否则描边 */
    private void addPath(Shape d, Rectangle2D bounds, BasicStroke bs, double lineWidth) {
        // Invisible objects return before any ID is taken, so skipped drawing leaves no gaps in
        // the ID sequence.
        if (!visible(bounds)) {
            return;
        }
        double[] box = box(bounds);
        Color c = (Color) paint;
        PathObject path = new PathObject(newObjectId());
        path.setBoundary(new ST_Box(box[0], box[1], box[2], box[3]));
        // Example: colour alpha 128 with an AlphaComposite of 0.5 gives round(64.0) = 64; a fully
        // opaque result writes no Alpha attribute.
        int alpha = (int) Math.round(c.getAlpha() * compositeAlpha());
        if (alpha < 255) {
            path.setAlpha(alpha);
        }
        if (bs != null) {
            path.setLineWidth(round(lineWidth));
            writeStroke(path, bs);
        }
        // clips() takes its own object ID, so a clip path's ID always comes right after the ID of
        // the object it clips.
        Clips clips = clips(bounds);
        if (clips != null) {
            path.setClips(clips);
        }
        if (bs == null) {
            path.setFill(true);
            path.setStroke(false);
            // The winding rule comes from the device shape's iterator. Only even-odd is written,
            // so non-zero shapes carry no Rule attribute.
            if (d.getPathIterator(null).getWindingRule() == PathIterator.WIND_EVEN_ODD) {
                path.addAttribute("Rule", "Even-Odd");
            }
            path.setFillColor(new CT_Color().setValue(rgb(c)));
        } else {
            path.setFill(false);
            path.setStroke(true);
            // The stroke colour is added as a raw ofd:StrokeColor element whose Value is the RGB
            // triple; alpha travels separately in the Alpha attribute.
            path.addElement("ofd:StrokeColor").addAttribute("Value", rgb(c).toString());
        }
        // Coordinates are made relative to the rounded boundary origin box[0], box[1], matching
        // the Boundary written above.
        path.setAbbreviatedData(new AbbreviatedData(AbbreviatedData.parse(pathData(d, box[0], box[1]))));
        layer.add(path);
    }

    /**
     * Converts BasicStroke style into attributes. Butt caps write nothing, miter joins write only
     * MiterLimit, and round or bevel joins write Join. Dash lengths and phase are multiplied by
     * the linear scale to stay in page millimetres, so dashes {4, 2} under scale 2 become "8 4".
     */
    private void writeStroke(PathObject path, BasicStroke bs) {
        double scale = linearScale();
        if (bs.getEndCap() != BasicStroke.CAP_BUTT) {
            path.addAttribute("Cap", bs.getEndCap() == BasicStroke.CAP_ROUND ? "Round" : "Square");
        }
        if (bs.getLineJoin() == BasicStroke.JOIN_MITER) {
            path.addAttribute("MiterLimit", fmt(bs.getMiterLimit()));
        } else {
            path.addAttribute("Join", bs.getLineJoin() == BasicStroke.JOIN_ROUND ? "Round" : "Bevel");
        }
        float[] dash = bs.getDashArray();
        if (dash != null && dash.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (float v : dash) {
                sb.append(sb.length() == 0 ? "" : " ").append(fmt(v * scale));
            }
            path.addAttribute("DashPattern", sb.toString());
            if (bs.getDashPhase() != 0) {
                path.addAttribute("DashOffset", fmt(bs.getDashPhase() * scale));
            }
        }
    }

    /** 非纯色（渐变、底纹、软掩码等）填充：在可见范围内栅格化为图像对象 */
    private void fillRaster(Shape s) {
        // The shape is rendered only over the part of its device bounds that lies inside the
        // clip's bounds, so the bitmap never covers more than can show.
        Shape d = transform.createTransformedShape(s);
        Rectangle2D b = d.getBounds2D();
        if (clip != null) {
            Rectangle2D.intersect(b, clip.getBounds2D(), b);
        }
        if (b.getWidth() <= 0 || b.getHeight() <= 0) {
            return;
        }
        // Resolution is 8 pixels per mm unless the longer side would exceed 4000 pixels. A 50 by
        // 20 mm area gives 400 by 160 pixels, while a 1000 by 200 mm area drops to 4 per mm and
        // gives 4000 by 800.
        double ppm = Math.min(RASTER_PPM, RASTER_MAX_PIXELS / Math.max(b.getWidth(), b.getHeight()));
        int w = Math.max(1, (int) Math.ceil(b.getWidth() * ppm));
        int h = Math.max(1, (int) Math.ceil(b.getHeight() * ppm));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Scale and translate map the device rectangle b onto the whole bitmap. The clip is
            // applied next, while still in device coordinates, and only then is the user transform
            // added, so s is filled in user space.
            g.scale(w / b.getWidth(), h / b.getHeight());
            g.translate(-b.getX(), -b.getY());
            if (clip != null) {
                g.clip(clip);
            }
            g.transform(transform);
            g.setPaint(paint);
            g.fill(s);
        } finally {
            g.dispose();
        }
        // unit maps the unit square onto b. withClip is false because the clip is already baked
        // into the pixels.
        AffineTransform unit = new AffineTransform(b.getWidth(), 0, 0, b.getHeight(), b.getX(), b.getY());
        addImage(image, unit, false);
    }

    @Override
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        BufferedImage image = toBuffered(img);
        if (image == null) {
            // A null image, or one whose size is not yet known, draws nothing but still reports
            // completion.
            return true;
        }
        // The image-to-page matrix is transform, then xform, then a scale by the pixel size, so
        // with identity transforms a 100 by 50 pixel image covers 100 by 50 mm.
        AffineTransform unit = new AffineTransform(transform);
        if (xform != null) {
            unit.concatenate(xform);
        }
        unit.scale(image.getWidth(), image.getHeight());
        addImage(image, unit, true);
        return true;
    }

    /**
     * 写出图像对象。
     *
     * @param unit     单位方形到页面（毫米）的变换
     * @param withClip 是否附加当前裁剪区
     */
    private void addImage(BufferedImage image, AffineTransform unit, boolean withClip) {
        // The object's bounds are the page bounding box of the mapped unit square, which for a
        // rotated image is larger than the image itself.
        Rectangle2D bounds = unit.createTransformedShape(new Rectangle2D.Double(0, 0, 1, 1)).getBounds2D();
        if (withClip && !visible(bounds)) {
            return;
        }
        ST_ID resId;
        try {
            // The resource is written before the object is built. If that fails, the image is
            // logged and skipped and no object ID is taken.
            resId = addImageResource(image);
        } catch (IOException e) {
            log.warn("图像资源写出失败，已跳过该图像：{}", e.toString());
            return;
        }
        double[] box = box(bounds);
        // The CTM maps the unit square into boundary-relative coordinates. For unit = scale 100 by
        // 50 placed at (10, 20), the box is 10 20 100 50 and the CTM becomes 100 0 0 50 0 0.
        AffineTransform ctm = AffineTransform.getTranslateInstance(-box[0], -box[1]);
        ctm.concatenate(unit);
        ImageObject obj = new ImageObject();
        obj.setObjID(newObjectId());
        obj.setBoundary(new ST_Box(box[0], box[1], box[2], box[3]));
        obj.setCTM(new ST_Array(fmt(ctm.getScaleX()), fmt(ctm.getShearY()), fmt(ctm.getShearX()),
                fmt(ctm.getScaleY()), fmt(ctm.getTranslateX()), fmt(ctm.getTranslateY())));
        obj.addAttribute("ResourceID", resId.toString());
        // Image opacity comes only from the composite alpha; per-pixel alpha stays inside the PNG.
        int alpha = (int) Math.round(255 * compositeAlpha());
        if (alpha < 255) {
            obj.setAlpha(alpha);
        }
        Clips clips = withClip ? clips(bounds) : null;
        if (clips != null) {
            obj.setClips(clips);
        }
        layer.add(obj);
    }

    /** 与裁剪区不相交的对象不写出 */
    private boolean visible(Rectangle2D bounds) {
        // Compares the clip area with the object's bounding rectangle, not its exact outline, so
        // an object whose box overlaps the clip is written even if its outline does not.
        return clip == null || clip.intersects(bounds);
    }

    /** 对象未完全落在裁剪区内时，生成页面坐标的 Clips（路径坐标相对其 Boundary） */
    private Clips clips(Rectangle2D bounds) {
        if (clip == null || clip.contains(bounds)) {
            return null;
        }
        // The clip path carries its own Boundary, the clip's rounded bounds, and path data
        // relative to that corner, independent of the clipped object's boundary.
        double[] box = box(clip.getBounds2D());
        // 读取端把左上角恰为 (0,0) 的裁剪 Boundary 视为相对承载对象，故略作偏移
        if (box[0] == 0 && box[1] == 0) {
            box[0] = -0.001;
            box[2] += 0.001;
        }
        CT_Path clipPath = new CT_Path()
                .setAbbreviatedData(new AbbreviatedData(AbbreviatedData.parse(pathData(clip, box[0], box[1]))))
                .setFill(true)
                .setStroke(false);
        clipPath.setBoundary(new ST_Box(box[0], box[1], box[2], box[3]));
        // Each call builds a fresh clip path with a new ID, even when many objects share the same
        // clip.
        clipPath.setObjID(newObjectId());
        Clips clips = new Clips();
        clips.addClip(new CT_Clip().addArea(new org.zallero.core.pageDescription.clips.Area().setClipObj(clipPath)));
        return clips;
    }

    /** 外接矩形取 3 位小数，宽高向外取整以包住原矩形 */
    private static double[] box(Rectangle2D b) {
        // Example: bounds from 10.0004 to 20.0011 give x = 10 and width ceil(10001.1) / 1000 =
        // 10.002. Because the width is measured from the rounded origin, rounding the origin never
        // cuts off the far edge.
        double x = round(b.getMinX());
        double y = round(b.getMinY());
        return new double[]{x, y, Math.ceil((b.getMaxX() - x) * 1000) / 1000, Math.ceil((b.getMaxY() - y) * 1000) / 1000};
    }

    /** 路径转为紧缩数据（M/L/Q/B/C），坐标相对 (ox, oy) */
    static String pathData(Shape s, double ox, double oy) {
        // Each segment becomes its letter followed by its points and a trailing space. A move to
        // (12, 25), a line to (15, 25) and a close, with origin (10, 20), give "M 2 5 L 5 5 C".
        // Quadratic segments carry two points as Q, and cubic ones three points as B.
        StringBuilder sb = new StringBuilder();
        double[] c = new double[6];
        for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            int points;
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    sb.append("M");
                    points = 1;
                    break;
                case PathIterator.SEG_LINETO:
                    sb.append("L");
                    points = 1;
                    break;
                case PathIterator.SEG_QUADTO:
                    sb.append("Q");
                    points = 2;
                    break;
                case PathIterator.SEG_CUBICTO:
                    sb.append("B");
                    points = 3;
                    break;
                default:
                    // Only SEG_CLOSE reaches here; it has no points, so continue skips the
                    // coordinate loop.
                    sb.append("C ");
                    continue;
            }
            for (int i = 0; i < points; i++) {
                sb.append(' ').append(fmt(c[2 * i] - ox)).append(' ').append(fmt(c[2 * i + 1] - oy));
            }
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    /** 数值取 3 位小数，去掉多余的 0：1.500 → "1.5"，2.000 → "2" */
    static String fmt(double v) {
        // toPlainString keeps whole numbers out of exponent form: 1000.0 strips to 1E+3 but prints
        // as "1000", and 1.23456 prints as "1.235".
        return BigDecimal.valueOf(round(v)).stripTrailingZeros().toPlainString();
    }

    /**
     * Math.round rounds half up on the scaled value. Results that round to zero, such as -0.0004,
     * come back as 0 rather than -0.0.
     */
    private static double round(double v) {
        double r = Math.round(v * 1000) / 1000.0;
        return r == 0 ? 0 : r;
    }

    /**
     * Only red, green and blue are written; alpha goes into the object's Alpha attribute.
     */
    private static ST_Array rgb(Color c) {
        return new ST_Array(c.getRed(), c.getGreen(), c.getBlue());
    }

    private double compositeAlpha() {
        return composite instanceof AlphaComposite ? ((AlphaComposite) composite).getAlpha() : 1.0;
    }

    /** 变换的线性尺度 */
    private double linearScale() {
        // Gives the geometric mean of the two axis scales: scale(2, 8) gives sqrt(16) = 4. For a
        // similarity transform it equals the uniform scale exactly.
        return Math.sqrt(Math.abs(transform.getDeterminant()));
    }

    /** 是否为相似变换（各方向等比缩放），此时描边可直接按线宽换算 */
    private static boolean isSimilarity(AffineTransform t) {
        // The matrix columns (a, b) and (c, d) must have equal length and be orthogonal, within a
        // tolerance relative to their size. Rotations, uniform scales and mirrors pass. scale(2,
        // 3) fails on squared lengths 4 and 9, and shear(0.5, 0) fails on 1 and 1.25.
        double a = t.getScaleX(), b = t.getShearY(), c = t.getShearX(), d = t.getScaleY();
        double n = a * a + b * b;
        return Math.abs(n - (c * c + d * d)) <= 1e-9 * Math.max(n, 1e-12) + 1e-12
                && Math.abs(a * c + b * d) <= 1e-9 * Math.max(n, 1e-12) + 1e-12;
    }

    private static BufferedImage toBuffered(Image img) {
        // A BufferedImage is used as it is, without copying.
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        // Other images need known positive sizes; an image still loading reports -1 and is treated
        // as nothing to draw.
        if (img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0) {
            return null;
        }
        // The image is drawn into a fresh ARGB copy so the rest of the class only deals with
        // BufferedImage.
        BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return bi;
    }

    @Override
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImage(img, AffineTransform.getTranslateInstance(x, y), observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        BufferedImage image = toBuffered(img);
        if (image == null) {
            return true;
        }
        AffineTransform at = AffineTransform.getTranslateInstance(x, y);
        // Example: a 200 by 100 pixel image drawn at 50 by 25 is scaled by 0.25 on both axes and
        // then moved to (x, y).
        at.scale((double) width / image.getWidth(), (double) height / image.getHeight());
        return drawImage(image, at, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        BufferedImage image = toBuffered(img);
        return image == null || drawImage(image, x, y, image.getWidth(), image.getHeight(), bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        // The background becomes a separate path object under the image, and the caller's paint is
        // restored afterwards.
        if (bgcolor != null) {
            Paint saved = paint;
            setPaint(bgcolor);
            fillRect(x, y, width, height);
            setPaint(saved);
        }
        return drawImage(img, x, y, width, height, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    @Override
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                             int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        BufferedImage image = toBuffered(img);
        if (image == null || sx1 == sx2 || sy1 == sy2) {
            return true;
        }
        // The sub-image covers the source rectangle whatever the order of its corners, and
        // getSubimage shares pixels with the source image.
        BufferedImage part = image.getSubimage(Math.min(sx1, sx2), Math.min(sy1, sy2),
                Math.abs(sx2 - sx1), Math.abs(sy2 - sy1));
        // 源与目标方向不一致时镜像
        AffineTransform at = AffineTransform.getTranslateInstance(dx1, dy1);
        // Signed ratios do the mirroring. Source x from 10 down to 0, drawn into destination 0 to
        // 20, gives scale 20 / -10 = -2. The translate by -10 then maps sub-image pixel p to 20 -
        // 2p, so its left edge lands at 20.
        at.scale((double) (dx2 - dx1) / (sx2 - sx1), (double) (dy2 - dy1) / (sy2 - sy1));
        at.translate(Math.min(sx1, sx2) - sx1, Math.min(sy1, sy2) - sy1);
        if (bgcolor != null) {
            Paint saved = paint;
            setPaint(bgcolor);
            fill(new Rectangle(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1)));
            setPaint(saved);
        }
        return drawImage(part, at, observer);
    }

    @Override
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        // A null op draws the image unchanged; otherwise filter creates a new destination image,
        // which is drawn at (x, y).
        drawImage(op == null ? img : op.filter(img, null), x, y, null);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        BufferedImage image;
        if (img instanceof BufferedImage) {
            image = (BufferedImage) img;
        } else {
            // A non-buffered rendered image is copied into a BufferedImage built from its colour
            // model and a copy of its raster.
            ColorModel cm = img.getColorModel();
            image = new BufferedImage(cm, img.copyData(null), cm.isAlphaPremultiplied(), null);
        }
        drawImage(image, xform, null);
    }

    @Override
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        drawRenderedImage(img.createDefaultRendering(), xform);
    }

    @Override
    public void drawString(String str, int x, int y) {
        drawString(str, (float) x, (float) y);
    }

    @Override
    public void drawString(String str, float x, float y) {
        // Text is written as filled path objects rather than text objects, and it takes on the
        // current paint, clip and transform.
        fill(font.createGlyphVector(getFontRenderContext(), str).getOutline(x, y));
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float) x, (float) y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        // Styled text is laid out by TextLayout, and its outline is moved to (x, y) before
        // filling.
        fill(new TextLayout(iterator, getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
    }

    @Override
    public void drawGlyphVector(GlyphVector g, float x, float y) {
        fill(g.getOutline(x, y));
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Double(x1, y1, x2, y2));
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle(x, y, width, height));
    }

    /** 页面不需要清除背景：不绘制 */
    @Override
    public void clearRect(int x, int y, int width, int height) {
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight));
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Double(x, y, width, height));
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Double(x, y, width, height));
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        draw(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // Filled arcs close as pie slices through the centre, while drawArc keeps the open curve.
        fill(new Arc2D.Double(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        // Fewer than two points make no segment, so nothing is drawn.
        if (nPoints < 2) {
            return;
        }
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < nPoints; i++) {
            p.lineTo(xPoints[i], yPoints[i]);
        }
        draw(p);
    }

    @Override
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        draw(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }

    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        // The test is done in device space: rect is compared with the transformed shape, or with
        // its stroke outline when onStroke is set.
        Shape shape = onStroke ? stroke.createStrokedShape(s) : s;
        return transform.createTransformedShape(shape).intersects(rect);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    // ---------------------------------------------------------------- 状态

    @Override
    public Graphics create() {
        // The new handle writes into the same layer, so its objects interleave with this handle's
        // in call order.
        return new OFDPageGraphics2D(this);
    }

    /** 结束本句柄，不影响页面 */
    @Override
    public void dispose() {
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return null;
    }

    @Override
    public void setComposite(Composite comp) {
        composite = comp;
    }

    @Override
    public Composite getComposite() {
        return composite;
    }

    @Override
    public void setPaint(Paint paint) {
        // A null paint is ignored and keeps the current one; setColor(null) behaves the same
        // because it goes through here.
        if (paint == null) {
            return;
        }
        this.paint = paint;
        if (paint instanceof Color) {
            color = (Color) paint;
        }
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void setColor(Color c) {
        setPaint(c);
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void setPaintMode() {
        // Restores source-over at full opacity, so later objects no longer get any composite
        // alpha.
        composite = AlphaComposite.SrcOver;
    }

    @Override
    public void setXORMode(Color c1) {
    }

    @Override
    public void setStroke(Stroke s) {
        stroke = s;
    }

    @Override
    public Stroke getStroke() {
        return stroke;
    }

    @Override
    public void setBackground(Color color) {
        background = color;
    }

    @Override
    public Color getBackground() {
        return background;
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public void setFont(Font font) {
        if (font != null) {
            this.font = font;
        }
    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        // FontMetrics is abstract, so an empty anonymous subclass is returned and every
        // measurement comes from FontMetrics' own default implementations.
        return new FontMetrics(f) {
        };
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        // The context holds a copy of the current transform with antialiasing and fractional
        // metrics on, and drawString uses it to shape the glyph outlines.
        return new FontRenderContext(new AffineTransform(transform), true, true);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        hints.put(hintKey, hintValue);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return hints.get(hintKey);
    }

    @Override
    public void setRenderingHints(Map<?, ?> hints) {
        // Replaces every stored hint, whereas addRenderingHints merges into the existing ones.
        this.hints.clear();
        this.hints.putAll(hints);
    }

    @Override
    public void addRenderingHints(Map<?, ?> hints) {
        this.hints.putAll(hints);
    }

    @Override
    public RenderingHints getRenderingHints() {
        return (RenderingHints) hints.clone();
    }

    @Override
    public void translate(int x, int y) {
        // Transform changes apply to later drawing and to clips set afterwards; a clip already
        // stored stays fixed in device space.
        transform.translate(x, y);
    }

    @Override
    public void translate(double tx, double ty) {
        transform.translate(tx, ty);
    }

    @Override
    public void rotate(double theta) {
        transform.rotate(theta);
    }

    @Override
    public void rotate(double theta, double x, double y) {
        transform.rotate(theta, x, y);
    }

    @Override
    public void scale(double sx, double sy) {
        transform.scale(sx, sy);
    }

    @Override
    public void shear(double shx, double shy) {
        transform.shear(shx, shy);
    }

    @Override
    public void transform(AffineTransform tx) {
        transform.concatenate(tx);
    }

    @Override
    public void setTransform(AffineTransform tx) {
        transform = new AffineTransform(tx);
    }

    @Override
    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    @Override
    public Shape getClip() {
        if (clip == null) {
            return null;
        }
        try {
            // The clip is stored in device space, so it is mapped back through the inverse
            // transform. A non-invertible transform returns a device-space copy instead.
            return transform.createInverse().createTransformedShape(clip);
        } catch (NoninvertibleTransformException e) {
            return new Area(clip);
        }
    }

    @Override
    public Rectangle getClipBounds() {
        Shape c = getClip();
        return c == null ? null : c.getBounds();
    }

    @Override
    public void setClip(Shape clip) {
        // The shape is converted to device space with the transform current at this call, so a
        // later translate does not move the clip.
        this.clip = clip == null ? null : new Area(transform.createTransformedShape(clip));
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        setClip(new Rectangle(x, y, width, height));
    }

    @Override
    public void clip(Shape s) {
        // A null shape clears the clip. Otherwise the new area is intersected with the existing
        // one, so the clip only shrinks until setClip is called.
        if (s == null) {
            clip = null;
            return;
        }
        Area area = new Area(transform.createTransformedShape(s));
        if (clip == null) {
            clip = area;
        } else {
            clip.intersect(area);
        }
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        clip(new Rectangle(x, y, width, height));
    }
}
