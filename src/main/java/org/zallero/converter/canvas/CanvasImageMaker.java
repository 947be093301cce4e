/*
 * Renders OFD pages onto a CanvasSurface through a Graphics2DRenderer and builds page images on
 * top of that. drawPage wraps the surface's graphics in a renderer, applies an optional extra
 * transform and hands the page to the inherited writePage. makePage sizes a surface from the page
 * box and ppm, draws into it and returns an ARGB copy. Nested stamp documents get their own maker
 * of this class, whose makePage produces the stamp image.
 */
package org.zallero.converter.canvas;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.zallero.converter.AWTMaker;
import org.zallero.converter.GeneralConvertException;
import org.zallero.converter.renderer.Graphics2DRenderer;
import org.zallero.core.basicType.ST_Box;
import org.zallero.reader.OFDReader;
import org.zallero.reader.PageInfo;

/**
 * 基于画布的 OFD 页面绘制
 */
public class CanvasImageMaker extends AWTMaker {

    /**
     * OFD转图片实现
     *
     * @param reader 输入OFD
     * @param ppm    每毫米多少像素
     */
    public CanvasImageMaker(OFDReader reader, double ppm) {
        super(reader, ppm);
    }

    public double getPPM() {
        return ppm;
    }

    public ST_Box pageSize(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            throw new GeneralConvertException(String.format("%s 不是有效索引", pageIndex));
        }
        // Returns the page box before ppm is applied, so it is not in pixels.
        return pages.get(pageIndex).getSize();
    }

    public void drawPage(CanvasSurface surface, int pageIndex) {
        drawPage(surface, pageIndex, null);
    }

    public void drawPage(CanvasSurface surface, int pageIndex, AffineTransform transform) {
        if (surface == null) {
            throw new GeneralConvertException("画布不能为空");
        }
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            throw new GeneralConvertException(String.format("%s 不是有效索引", pageIndex));
        }

        PageInfo pageInfo = pages.get(pageIndex);
        Graphics2D graphics = surface.createGraphics();
        try {
            // Only a BufferedImageSurface exposes a raster. When one is available the renderer
            // gets it; otherwise the renderer is built from the graphics with the true flag.
            WritableRaster raster = surface instanceof BufferedImageSurface
                    ? ((BufferedImageSurface) surface).getImage().getRaster()
                    : null;
            Graphics2DRenderer renderer = raster != null
                    ? new Graphics2DRenderer(graphics, raster)
                    : new Graphics2DRenderer(graphics, true);
            // endPage runs in finally, so it pairs with beginPage even if writing the page throws.
            // The graphics are disposed afterwards in the outer finally.
            renderer.beginPage(surface.getWidth(), surface.getHeight());
            try {
                // The extra transform is applied before any page content, so it affects everything
                // writePage draws. A null transform is skipped.
                if (transform != null) {
                    renderer.transform(transform);
                }
                writePage(renderer, pageInfo, null);
            } finally {
                renderer.endPage();
            }
        } finally {
            graphics.dispose();
        }
    }

    /**
     * 产生页面图片
     *
     * @param pageIndex 从0开始的逻页面索引
     * @return 页面渲染结果的图片
     */
    public BufferedImage makePage(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            throw new GeneralConvertException(String.format("%s 不是有效索引", pageIndex));
        }

        ST_Box pageBox = pages.get(pageIndex).getSize();
        // Pixel sizes round up and are at least 1. For example, a width of 210.2 at ppm 2.5 gives
        // ceil(525.5) = 526, and a zero-width box still gives 1 pixel.
        int widthPixel = Math.max(1, (int) Math.ceil(ppm * pageBox.getWidth()));
        int heightPixel = Math.max(1, (int) Math.ceil(ppm * pageBox.getHeight()));
        // The surface has a null background. It is flushed in finally only after its pixels are
        // copied, so the returned image does not depend on it.
        CanvasSurface surface = CanvasSurface.create(widthPixel, heightPixel, null);
        try {
            drawPage(surface, pageIndex);
            return copyOf(surface);
        } finally {
            surface.flush();
        }
    }

    @Override
    protected AWTMaker createStampMaker(OFDReader nestedReader, double ppm) {
        return new CanvasImageMaker(nestedReader, ppm);
    }

    @Override
    protected BufferedImage makeStampPage(AWTMaker maker, int pageIndex) {
        // A null maker or an out-of-range index returns null here, whereas makePage throws.
        if (maker == null || pageIndex < 0 || pageIndex >= maker.pageSize()) {
            return null;
        }
        if (maker instanceof CanvasImageMaker) {
            return ((CanvasImageMaker) maker).makePage(pageIndex);
        }
        return super.makeStampPage(maker, pageIndex);
    }

    private static BufferedImage copyOf(CanvasSurface surface) {
        // Only surfaces backed by a BufferedImage can be read back; any other type fails here.
        if (!(surface instanceof BufferedImageSurface)) {
            throw new GeneralConvertException(String.format(
                    "画布实现 %s 不支持像素读取", surface.getClass().getName()));
        }
        BufferedImage source = ((BufferedImageSurface) surface).getImage();
        // The copy is always TYPE_INT_ARGB, whatever type the source image uses, and is drawn at
        // the origin at full size.
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        try {
            g.drawImage(source, 0, 0, null);
        } finally {
            g.dispose();
        }
        return copy;
    }

}
