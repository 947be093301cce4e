/*
 * Implements the page renderer on Java2D, either drawing into its own ARGB image that is
 * reallocated for each page or into a caller-supplied Graphics2D that it never disposes. Path
 * calls build a user-space Path2D that fill, stroke and clip consume under the transform current
 * at that moment. Clips are kept as device-space shapes, and each new clip is intersected with the
 * previous one; save and restore push and pop transform, clip and alpha together on three parallel
 * stacks. Image blend modes other than NORMAL are done by rendering the image into a page-sized
 * layer and mixing it pixel by pixel into the owned image or the readable raster; otherwise they
 * fall back to a plain SRC_OVER draw.
 */
package org.zallero.converter.renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java 自带的 Graphics2D 后端。
 *
 * <ul>
 *     <li>矢量能力由 Java2D 的 {@link java.awt.Shape Shape} 承担；</li>
 *     <li>支持 {@link BlendMode} 混合模式（无法读回画布像素或图片透明度不为 1 时退化为普通覆盖）。</li>
 * </ul>
 */
public class Graphics2DRenderer implements Renderer {
    private static final Logger logger = LoggerFactory.getLogger(Graphics2DRenderer.class);

    /**
     * Active drawing context; in owned mode it is null before the first beginPage and after close,
     * and it is replaced on every beginPage and endPage.
     */
    private Graphics2D graphics;
    /**
     * Page image in owned mode; it stays null for external contexts, which is what drawImage
     * checks to pick its blend target.
     */
    private BufferedImage output;
    /**
     * Page size from the last beginPage; drawImage sizes its blend layer from these, so a blend
     * before any beginPage would ask for a zero-sized image.
     */
    private int widthPx;
    private int heightPx;
    private final Graphics2D externalGraphics;
    private final boolean ownsGraphics;
    /**
     * 绘制面不可直接读回时为 {@code false}：混合模式会退化为普通覆盖，不能整页回写。
     * 外部上下文若能读回像素，则可通过 {@link #pixelRaster} 与 {@link #pixelTarget} 在像素层混合。
     */
    private boolean offscreenBackend;
    /** 是否持有外部上下文的像素缓冲；为 true 时混合按像素直接读写 {@link #pixelRaster}。 */
    private final boolean pixelTarget;
    private final java.awt.image.WritableRaster pixelRaster;

    // 裁剪作为形状交集维护
    private static final Shape NO_CLIP = new Rectangle2D.Double();
    /**
     * Save stacks; save pushes one entry onto each of the three, so they always have equal depth.
     */
    private final Deque<AffineTransform> transforms = new ArrayDeque<>();
    private final Deque<Shape> clipStack = new ArrayDeque<>();
    private final Deque<AlphaComposite> alphaStack = new ArrayDeque<>();
    /**
     * Base alpha for the current state; every fill, stroke and image multiplies its own opacity
     * into it and then puts this composite back.
     */
    private AlphaComposite currentAlpha = AlphaComposite.SrcOver;
    /**
     * Accumulated clip in device coordinates, or null for no clip.
     */
    private Shape currentClip;

    private Path2D.Double path = new Path2D.Double();
    /**
     * Set once by close; after that, beginPage refuses to start a page.
     */
    private boolean closed = false;

    /**
     * 创建自有 Graphics2D 渲染器。
     */
    public Graphics2DRenderer() {
        this.externalGraphics = null;
        this.ownsGraphics = true;
        this.offscreenBackend = true;
        this.pixelTarget = false;
        this.pixelRaster = null;
    }

    /**
     * 使用外部 Graphics2D 渲染。
     *
     * <p> 渲染器不会销毁外部 Graphics2D，也不会接管其输出尺寸。
     * 后端按不可读回画布像素处理，混合模式退化为普通覆盖。
     *
     * @param graphics 目标绘制上下文，不能为空
     */
    public Graphics2DRenderer(Graphics2D graphics) {
        // Delegates with readback disabled, so any blend mode on this context degrades to a plain
        // overlay.
        this(graphics, false);
    }

    /**
     * 使用外部 Graphics2D 渲染并声明后端是否可读回画布。
     *
     * <p> 若后端可读回，且画布像素存放在可直接访问的数据缓冲中，
     * 混合模式会走“图层 + 像素直接混合”路径，
     * 否则退化为普通覆盖并输出告警。
     *
     * @param graphics        目标绘制上下文，不能为空
     * @param offscreenBackend 目标绘制面是否可读回像素（例如内存缓冲源面）
     */
    public Graphics2DRenderer(Graphics2D graphics, boolean offscreenBackend) {
        // The reflective probe for a pixel buffer runs only when readback is declared.
        this(graphics, offscreenBackend,
                offscreenBackend ? detectPixelRaster(graphics) : null);
        // When readback was declared but no int-backed raster was found, readback is switched off
        // so drawImage warns and overlays instead of taking the pixel path.
        if (offscreenBackend && this.pixelRaster == null) {
            logger.warn("像素后端无法访问画布像素，混合模式将退化为普通覆盖：{}", graphics);
            this.offscreenBackend = false;
        }
    }

    /**
     * 使用外部像素上下文渲染，混合类能力通过直接读写该缓冲实现。
     *
     * @param graphics    目标绘制上下文，不能为空
     * @param pixelRaster 与目标画布像素一致的可写缓冲
     */
    public Graphics2DRenderer(Graphics2D graphics, java.awt.image.WritableRaster pixelRaster) {
        this(graphics, true, pixelRaster);
    }

    /**
     * Shared constructor for all external modes; ownsGraphics is false here, so beginPage, endPage
     * and close never dispose the given context.
     */
    private Graphics2DRenderer(Graphics2D graphics, boolean offscreenBackend,
                               java.awt.image.WritableRaster pixelRaster) {
        if (graphics == null) {
            throw new IllegalArgumentException("绘制上下文不能为空");
        }
        this.externalGraphics = graphics;
        this.graphics = graphics;
        this.ownsGraphics = false;
        this.offscreenBackend = offscreenBackend;
        // Only rasters backed by DataBufferInt are kept; any other raster is dropped and
        // pixelTarget stays false.
        this.pixelRaster = (pixelRaster != null
                && pixelRaster.getDataBuffer() instanceof java.awt.image.DataBufferInt)
                ? pixelRaster : null;
        this.pixelTarget = this.pixelRaster != null;
    }

    /**
     * 通过反射调用 {@code getSurface} 探测外部画布的可写像素缓冲。
     */
    private static java.awt.image.WritableRaster detectPixelRaster(Graphics2D graphics) {
        try {
            // Looks up a public no-argument getSurface method on the runtime class; a missing
            // method, an access failure or an exception from the call is caught below and yields
            // null.
            Object surface = graphics.getClass().getMethod("getSurface").invoke(graphics);
            if (!(surface instanceof BufferedImage)) {
                return null;
            }
            BufferedImage image = (BufferedImage) surface;
            if (!(image.getRaster().getDataBuffer()
                    instanceof java.awt.image.DataBufferInt)) {
                return null;
            }
            return image.getRaster();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取渲染输出图片（仅自有 Graphics2D 模式可用）。
     *
     * @return 输出图片；外部 Graphics2D 模式或 beginPage 前返回 null
     */
    public BufferedImage getOutput() {
        return output;
    }

    /**
     * 获取渲染尺寸（像素）。
     *
     * @return 宽度
     */
    public int getWidth() {
        return widthPx;
    }

    /**
     * 获取渲染尺寸（像素）。
     *
     * @return 高度
     */
    public int getHeight() {
        return heightPx;
    }

    /**
     * Resets all per-page state; in owned mode it disposes the old context and allocates a new
     * transparent ARGB image, so a previously returned getOutput image is no longer drawn to.
     */
    @Override
    public void beginPage(int widthPx, int heightPx) {
        if (closed) {
            throw new IllegalStateException("渲染器已关闭");
        }
        if (widthPx <= 0 || heightPx <= 0) {
            throw new IllegalArgumentException("页面尺寸必须大于 0，单位：像素");
        }
        this.widthPx = widthPx;
        this.heightPx = heightPx;

        // Saved states from an earlier page are discarded, so a page that ends with unbalanced
        // saves does not leak them into the next one.
        transforms.clear();
        clipStack.clear();
        alphaStack.clear();
        currentClip = null;
        currentAlpha = AlphaComposite.SrcOver;
        path = new Path2D.Double();

        if (ownsGraphics) {
            if (graphics != null) {
                graphics.dispose();
            }
            this.output = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_INT_ARGB);
            this.graphics = output.createGraphics();
        }
        // The hints are set on every page because owned mode creates a new context each time.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    @Override
    public void endPage() {
        // Only the Graphics2D state is reset here; currentClip, currentAlpha and the stacks are
        // left as they are until the next beginPage.
        if (graphics != null) {
            // 清掉页面级变换/裁剪/合成状态
            graphics.setClip(null);
            graphics.setComposite(AlphaComposite.SrcOver);
            graphics.setTransform(new AffineTransform());
            if (ownsGraphics) {
                graphics.dispose();
                // A fresh context on the same output image drops rendering hints and any other
                // state that was set during the page.
                graphics = output.createGraphics();
            }
        }
    }

    @Override
    public void save() {
        transforms.push(graphics.getTransform());
        // NO_CLIP stands in for a null clip because ArrayDeque rejects null elements; restore
        // compares by identity to turn it back into null.
        clipStack.push(currentClip == null ? NO_CLIP : currentClip);
        alphaStack.push(currentAlpha);
    }

    @Override
    public void restore() {
        // All three stacks are checked, so restore with nothing saved throws instead of leaving
        // the state half restored.
        if (clipStack.isEmpty() || alphaStack.isEmpty() || transforms.isEmpty()) {
            throw new IllegalStateException("restore 与 save 不匹配");
        }
        Shape savedClip = clipStack.pop();
        currentClip = (savedClip == NO_CLIP) ? null : savedClip;
        currentAlpha = alphaStack.pop();
        // The transform is restored before the clip; applyClip sets the clip under an identity
        // transform, so this order does not matter for the clip.
        graphics.setTransform(transforms.pop());
        applyClip(currentClip);
        graphics.setComposite(currentAlpha);
    }

    @Override
    public void setTransform(AffineTransform transform) {
        // Transforms live only in the Graphics2D, so save captures them through getTransform and
        // no separate copy is needed.
        graphics.setTransform(transform);
    }

    @Override
    public void transform(AffineTransform transform) {
        graphics.transform(transform);
    }

    @Override
    public void translate(double tx, double ty) {
        graphics.translate(tx, ty);
    }

    @Override
    public void multiplyAlpha(float alpha) {
        // Alpha compounds and is clamped to 0..1; for example, 0.8 multiplied by 0.5 gives 0.4,
        // and a product above 1 is stored as 1.
        currentAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                Math.max(0f, Math.min(1f, currentAlpha.getAlpha() * alpha)));
        graphics.setComposite(currentAlpha);
    }

    @Override
    public void setAlpha(float alpha) {
        // Replaces the base alpha rather than compounding it; values outside 0..1 are clamped.
        currentAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                Math.max(0f, Math.min(1f, alpha)));
        graphics.setComposite(currentAlpha);
    }

    @Override
    public void beginPath() {
        // Coordinates added after this are in user space; the transform is applied only when the
        // path is filled, stroked or clipped.
        path = new Path2D.Double();
    }

    @Override
    public void moveTo(double x, double y) {
        path.moveTo(x, y);
    }

    @Override
    public void lineTo(double x, double y) {
        path.lineTo(x, y);
    }

    @Override
    public void quadraticCurveTo(double cpx, double cpy, double x, double y) {
        path.quadTo(cpx, cpy, x, y);
    }

    @Override
    public void cubicCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y) {
        path.curveTo(cp1x, cp1y, cp2x, cp2y, x, y);
    }

    @Override
    public void rect(double x, double y, double width, double height) {
        // The rectangle is appended as its own closed subpath and is not connected to the current
        // point.
        path.append(new Rectangle2D.Double(x, y, width, height), false);
    }

    @Override
    public void closePath() {
        path.closePath();
    }

    @Override
    public void clip(FillRule rule) {
        // The path is copied into device space with the current transform, so a later change of
        // transform does not move this clip.
        Path2D clipPath = new Path2D.Double(path, graphics.getTransform());
        clipPath.setWindingRule(rule == FillRule.EVEN_ODD
                ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
        Shape clip = clipPath;
        if (currentClip != null) {
            // Intersecting with the previous clip makes clips nest: clipping to 0..100 and then to
            // 50..150 leaves 50..100.
            Area area = new Area(currentClip);
            area.intersect(new Area(clipPath));
            clip = area;
        }
        currentClip = clip;
        applyClip(clip);
    }

    @Override
    public void clip(Shape shape, FillRule rule) {
        if (shape == null) {
            throw new IllegalArgumentException("裁剪形状不能为空");
        }
        // The shape is in user space and is converted to device space to match the stored clip.
        Shape device = graphics.getTransform().createTransformedShape(shape);
        Area area = new Area(device);
        if (rule == FillRule.EVEN_ODD) {
            // 按奇偶规则重新构造裁剪区域
            area = new Area(toEvenOddPath(device));
        }
        if (currentClip != null) {
            area.intersect(new Area(currentClip));
        }
        currentClip = area;
        applyClip(area);
    }

    /**
     * The shape is in device coordinates, so it is set under an identity transform and the user
     * transform is put back afterwards; setClip would otherwise read it in user space.
     */
    private void applyClip(Shape area) {
        Graphics2D target = surfaceGraphics();
        AffineTransform saved = target.getTransform();
        target.setTransform(new AffineTransform());
        target.setClip(area);
        target.setTransform(saved);
    }

    /**
     * 当前绘制上下文，自有上下文不存在时回退到外部上下文。
     *
     * @return 绘制上下文
     */
    private Graphics2D surfaceGraphics() {
        // In external mode the context is always present; in owned mode it is missing before
        // beginPage or after close, and then this throws.
        Graphics2D target = graphics != null ? graphics : externalGraphics;
        if (target == null) {
            throw new IllegalStateException("渲染器尚未绑定绘制上下文，请先调用 beginPage");
        }
        return target;
    }

    @Override
    public void clearClip() {
        currentClip = null;
        applyClip(null);
    }

    @Override
    public void fill(DrawStyle style, ResolvedPaint paint, FillRule rule) {
        // The fill rule is written onto the shared path itself, so it remains on that path for any
        // later fill or clip that does not set one.
        path.setWindingRule(rule == FillRule.EVEN_ODD
                ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
        // Paint opacity is multiplied into the base alpha only for this call: base 0.5 with
        // opacity 0.6 draws at 0.3, and currentAlpha is then restored.
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                Math.max(0f, Math.min(1f, currentAlpha.getAlpha() * paint.getOpacity()))));
        graphics.setPaint(paint.getPaint().toPaint());
        graphics.fill(path);
        graphics.setComposite(currentAlpha);
    }

    @Override
    public void fill(Shape shape, DrawStyle style, ResolvedPaint paint, FillRule rule) {
        if (shape == null) {
            throw new IllegalArgumentException("填充形状不能为空");
        }
        Shape target = (rule == FillRule.EVEN_ODD) ? toEvenOddPath(shape) : shape;
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                Math.max(0f, Math.min(1f, currentAlpha.getAlpha() * paint.getOpacity()))));
        graphics.setPaint(paint.getPaint().toPaint());
        graphics.fill(target);
        graphics.setComposite(currentAlpha);
    }

    @Override
    public void stroke(DrawStyle style, ResolvedPaint paint) {
        // The stroke set here stays on the context after the call; only the composite is reverted.
        graphics.setStroke(style.toStroke());
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                Math.max(0f, Math.min(1f, currentAlpha.getAlpha() * paint.getOpacity()))));
        graphics.setPaint(paint.getPaint().toPaint());
        graphics.draw(path);
        graphics.setComposite(currentAlpha);
    }

    @Override
    public void stroke(Shape shape, DrawStyle style, ResolvedPaint paint) {
        if (shape == null) {
            throw new IllegalArgumentException("描边形状不能为空");
        }
        graphics.setStroke(style.toStroke());
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                Math.max(0f, Math.min(1f, currentAlpha.getAlpha() * paint.getOpacity()))));
        graphics.setPaint(paint.getPaint().toPaint());
        graphics.draw(shape);
        graphics.setComposite(currentAlpha);
    }

    /**
     * 强制按奇偶规则存放填充形状。
     */
    private static Path2D toEvenOddPath(Shape shape) {
        // The shape is copied through an identity transform, so the caller's shape keeps its own
        // winding rule.
        Path2D path = new Path2D.Double(shape, new AffineTransform());
        path.setWindingRule(Path2D.WIND_EVEN_ODD);
        return path;
    }

    @Override
    public ImageHandle createImage(BufferedImage image) {
        // The handle id comes from object identity, so two handles for the same image share an id,
        // and a null image gets -1.
        return new ImageHandle(image == null ? -1 : System.identityHashCode(image), image);
    }

    @Override
    public void drawImage(ImageHandle image, AffineTransform transform, float alpha, boolean smoothing, ImageHandle mask, BlendMode blend) {
        if (image == null || transform == null || blend == null) {
            throw new IllegalArgumentException("图片、变换与混合模式均不能为空");
        }
        // The interpolation hint set here is reset to nearest neighbour at each exit, not to
        // whatever value was there before.
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                smoothing ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                        : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        float effectiveAlpha = Math.max(0f, Math.min(1f, currentAlpha.getAlpha() * alpha));
        // Pixel blending is attempted only at full effective alpha: base 1.0 with alpha 0.5 gives
        // 0.5, so the image is drawn as a plain overlay at half opacity.
        boolean needsBlend = blend != BlendMode.NORMAL && effectiveAlpha == 1f;
        if (needsBlend && !offscreenBackend) {
            // 外部上下文无法读回目标像素，复杂混合模式无法模拟，退化为普通覆盖
            logger.warn("外部 Graphics2D 后端不支持混合模式 {}，退化为普通覆盖：{}", blend, image);
            needsBlend = false;
        } else if (blend != BlendMode.NORMAL && effectiveAlpha < 1f) {
            logger.warn("图片透明度不为 1 时暂不支持混合模式 {}，退化为普通覆盖：{}", blend, image);
        }
        // The overlay path restores the composite it found instead of currentAlpha, so a composite
        // set directly on the context survives.
        if (!needsBlend) {
            Composite old = graphics.getComposite();
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, effectiveAlpha));
            graphics.drawImage(image.getImage(), transform, null);
            graphics.setComposite(old);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            return;
        }

        // 复杂混合需要读写目标像素：先将图片绘制到同尺寸透明图层，再与目标逐像素混合。
        BufferedImage layer = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_INT_ARGB);
        // The layer is the full page size in device pixels, so the blend classes can line it up
        // one-to-one with the target image.
        Graphics2D layerGraphics = layer.createGraphics();
        try {
            layerGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    smoothing ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                            : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // 裁剪区域以设备空间坐标设置，随后再套用当前变换绘制图片
            layerGraphics.setTransform(new AffineTransform());
            // 当前裁剪区域同样作用于混合层，避免混合结果溢出裁剪边界
            if (currentClip != null) {
                // The clip is applied while the layer transform is still identity, so its device
                // coordinates are taken as they are.
                layerGraphics.setClip(currentClip);
            }
            // The page transform is followed by the image transform, which places the image
            // exactly where a direct draw would put it.
            layerGraphics.setTransform(graphics.getTransform());
            layerGraphics.drawImage(image.getImage(), transform, null);
        } finally {
            layerGraphics.dispose();
        }
        try {
            if (output != null) {
                // In owned mode the layer is mixed straight into the page image, with no copy in
                // between.
                new Graphics2DBlendComposite(blend).blend(output, layer);
            } else if (pixelTarget) {
                // 外部后端可读回像素：取整页快照，alpha 为 0 但颜色非零的像素按不透明处理，
                // 逐像素混合后再写回像素缓冲。
                BufferedImage target = new BufferedImage(widthPx, heightPx, BufferedImage.TYPE_INT_ARGB);
                // The snapshot is a fresh int ARGB image, so its backing array can be filled and
                // read directly while its pixels are blended.
                int[] destination = ((java.awt.image.DataBufferInt) target.getRaster().getDataBuffer()).getData();
                copyRaster(pixelRaster, destination, widthPx, heightPx, false);
                for (int i = 0; i < destination.length; i++) {
                    if (destination[i] >>> 24 == 0 && (destination[i] & 0xFFFFFF) != 0) {
                        // For example, 0x00FF0000 becomes 0xFFFF0000, while 0x00000000 stays fully
                        // transparent.
                        destination[i] = 0xFF000000 | destination[i];
                    }
                }
                new Graphics2DBlendComposite(blend).blend(target, layer);
                // The blended array is written back to the raster in full, so every pixel of the
                // page is rewritten, including those outside the clip.
                copyRaster(pixelRaster, destination, widthPx, heightPx, true);
                target.flush();
            } else {
                // Reached when readback was declared through a raster whose buffer is not
                // DataBufferInt. The clipped layer is then composited as a plain SRC_OVER overlay,
                // under an identity transform because the layer is already in device space.
                AffineTransform saved = graphics.getTransform();
                // Only the overlay is reached here, so the layer loses its blend mode but still
                // respects the clip that was applied when it was drawn.
                graphics.setTransform(new AffineTransform());
                graphics.drawImage(layer, 0, 0, null);
                graphics.setTransform(saved);
            }
        } finally {
            layer.flush();
        }
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    /**
     * 在 raster 与 ARGB 像素数组之间逐行搬运像素。
     */
    private static void copyRaster(java.awt.image.WritableRaster raster, int[] pixels,
                                   int width, int height, boolean toRaster) {
        // The raster's bands are ordered R, G, B and, if present, A. A raster without the alpha
        // band reads as opaque. The scratch buffer holds one row of them, so a 100-pixel row of
        // four bands uses 400 ints.
        int n = raster.getNumBands();
        // Covers the whole page width; it is assumed the raster is at least widthPx by heightPx,
        // or getPixels and setPixels fail.
        int[] bands = new int[n * width];
        for (int y = 0; y < height; y++) {
            if (toRaster) {
                for (int x = 0; x < width; x++) {
                    int p = pixels[y * width + x];
                    // Packed ARGB is split into the raster band order; 0x80FF4020 becomes R 255, G
                    // 64, B 32 and, with four bands, A 128.
                    bands[x * n + 0] = (p >>> 16) & 0xFF;
                    bands[x * n + 1] = (p >>> 8) & 0xFF;
                    bands[x * n + 2] = p & 0xFF;
                    if (n > 3) {
                        // With only three bands the alpha byte is dropped when the pixel is
                        // written.
                        bands[x * n + 3] = (p >>> 24) & 0xFF;
                    }
                }
                raster.setPixels(0, y, width, 1, bands);
            } else {
                raster.getPixels(0, y, width, 1, bands);
                for (int x = 0; x < width; x++) {
                    int a = n > 3 ? bands[x * n + 3] : 0xFF;
                    // Reading packs the bands back into ARGB; a three-band raster gets alpha 0xFF,
                    // so it always reads as opaque.
                    pixels[y * width + x] = (a << 24) | (bands[x * n] << 16)
                            | (bands[x * n + 1] << 8) | bands[x * n + 2];
                }
            }
        }
    }

    @Override
    public void clear(double x, double y, double width, double height) {
        Paint oldPaint = graphics.getPaint();
        Composite oldComposite = graphics.getComposite();
        // Src replaces the pixels instead of blending, so the rectangle becomes fully transparent
        // whatever the current alpha is; it is still placed by the current transform and limited
        // by the clip.
        graphics.setComposite(AlphaComposite.Src);
        graphics.setPaint(new Color(0, 0, 0, 0));
        graphics.fill(new Rectangle2D.Double(x, y, width, height));
        graphics.setPaint(oldPaint);
        graphics.setComposite(oldComposite);
    }

    @Override
    public void close() {
        // Repeated calls are no-ops, and an external context is left open because it belongs to
        // the caller.
        if (closed) {
            return;
        }
        closed = true;
        if (ownsGraphics && graphics != null) {
            graphics.dispose();
            graphics = null;
        }
        if (output != null) {
            // Flushing frees cached resources only; the image object stays reachable through
            // getOutput.
            output.flush();
        }
    }

}
