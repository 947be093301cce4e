/*
 * Blends pixels per channel by a BlendMode for int-packed ARGB or RGB pixels, by two routes. As a
 * Graphics2D composite, createContext hands the mode to a BlendContext whose compose blends
 * rasters. blend() instead mixes two BufferedImages by writing into the target's backing array.
 * Both routes skip source pixels with zero alpha. blendPixel computes an opaque mixed RGB value.
 * When source alpha is partial, each channel is moved from the destination toward that result by
 * alpha/255, and the result alpha is the larger of destination and source alpha.
 */
package org.zallero.converter.renderer;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * 按混合模式逐像素混合的 Java2D Composite 实现，
 * 也可直接对两张 int 类型位图进行混合
 */
public final class Graphics2DBlendComposite implements Composite {

    /**
     * Fixed at construction; each createContext call copies it into a new context.
     */
    private final BlendMode mode;

    /**
     * 构造器
     *
     * @param mode
     *            模式
     */
    public Graphics2DBlendComposite(BlendMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("混合模式不能为空");
        }
        this.mode = mode;
    }

    /**
     * 获取混合模式
     *
     * @return 混合模式
     */
    public BlendMode getMode() {
        return mode;
    }

    @Override
    public CompositeContext createContext(ColorModel srcColorModel,
                                          ColorModel dstColorModel,
                                          RenderingHints hints) {
        // The color models and hints are ignored. The context holds no resources, which is why its
        // dispose does nothing.
        return new BlendContext(mode);
    }

    /**
     * 将源图层按混合模式与透明度混合到目标图层上
     *
     * @param target
     *            目标（底层）图像
     * @param source
     *            源（顶层图像）图像
     */
    public void blend(BufferedImage target, BufferedImage source) {
        if (target == null || source == null) {
            throw new IllegalArgumentException("目标图片与源图片均不能为空");
        }
        // Writes go straight into the target's backing array. Both arrays are indexed through
        // their rasters, so a sub-image's offset and scanline stride are honoured.
        int[] targetPixels = pixelArray(target);
        // pixelArray throws IllegalArgumentException for any non-int data buffer, so both images
        // must be int-packed.
        int[] sourcePixels = pixelArray(source);
        // Only the overlap from the shared origin is blended. For example, a 100x50 target with an
        // 80x60 source blends 80x50.
        int width = Math.min(target.getWidth(), source.getWidth());
        int height = Math.min(target.getHeight(), source.getHeight());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int s = sourcePixels[BlendContext.pixelIndex(source.getRaster(), x, y)];
                // A source without alpha, such as TYPE_INT_RGB, is opaque.
                int sa = source.getColorModel().hasAlpha() ? s >>> 24 & 0xff : 0xff;
                // A fully transparent source pixel leaves the target pixel unchanged.
                if (sa == 0) {
                    continue;
                }
                int index = BlendContext.pixelIndex(target.getRaster(), x, y);
                int d = targetPixels[index];
                int blended = blendPixel(mode, s, d);
                // Partial alpha example: destination channel 100, blended channel 200 and sa 128
                // give 100 + 100*128/255 = 150. The result alpha is the larger of the destination
                // alpha and 128.
                if (sa < 255) {
                    int r = channel(blended, 16, d, sa);
                    int g = channel(blended, 8, d, sa);
                    int b = channel(blended, 0, d, sa);
                    int a = Math.max(d >>> 24 & 0xff, sa);
                    blended = (a << 24) | (r << 16) | (g << 8) | b;
                }
                // With sa equal to 255, the opaque result of blendPixel is written as is, with
                // alpha 255.
                targetPixels[index] = blended;
            }
        }
    }

    /**
     * 获取位图数据
     *
     * @param image
     *            位图
     * @return ARGB 数组
     */
    private static int[] pixelArray(BufferedImage image) {
        // The check is on the data buffer class, not on the image type; the message only reports
        // getType.
        if (!(image.getRaster().getDataBuffer() instanceof DataBufferInt)) {
            throw new IllegalArgumentException("仅支持 TYPE_INT_ARGB 与 TYPE_INT_RGB 位图，" +
                    "实际为：" + image.getType());
        }
        // DataBufferInt.getData returns the live backing array, so writes to it change the image
        // directly.
        return ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public String toString() {
        return "Graphics2DBlendComposite{" + mode + "}";
    }

    /**
     * 混合上下文
     */
    private static final class BlendContext implements CompositeContext {
        /**
         * 混合模式
         */
        private final BlendMode mode;

        BlendContext(BlendMode mode) {
            this.mode = mode;
        }

        @Override
        public void dispose() {
        }

        @Override
        public void compose(Raster src, Raster dstIn, WritableRaster dst) {
            // A non-int destination receives the source unblended through setRect.
            if (!(dst.getDataBuffer() instanceof DataBufferInt)) {
                dst.setRect(src);
                return;
            }
            int[] dstPixels = ((DataBufferInt) dst.getDataBuffer()).getData();
            // If dstIn is not int-backed, the destination's own array is read as the input pixels.
            int[] inPixels = dstIn.getDataBuffer() instanceof DataBufferInt
                    ? ((DataBufferInt) dstIn.getDataBuffer()).getData()
                    : dstPixels;
            // The region starts at the larger of the two min coordinates and spans the smaller
            // width and height.
            int width = Math.min(src.getWidth(), dst.getWidth());
            int height = Math.min(src.getHeight(), dst.getHeight());
            int x0 = Math.max(src.getMinX(), dst.getMinX());
            int y0 = Math.max(src.getMinY(), dst.getMinY());
            // Reused for every pixel; getPixel fills it in band order, read here as red, green,
            // blue and then alpha.
            int[] source = new int[4];
            for (int y = y0; y < y0 + height; y++) {
                for (int x = x0; x < x0 + width; x++) {
                    src.getPixel(x, y, source);
                    int dstIndex = pixelIndex(dst, x, y);
                    int inIndex = pixelIndex(dstIn, x, y);
                    // Indices outside either array are skipped rather than allowed to throw.
                    if (dstIndex < 0 || dstIndex >= dstPixels.length || inIndex < 0 || inIndex >= inPixels.length) {
                        continue;
                    }
                    int d = inPixels[inIndex];
                    // A source raster without an alpha band, such as TYPE_INT_RGB, is opaque.
                    int sa = src.getNumBands() > 3 ? source[3] : 255;
                    if (sa == 0) {
                        continue;
                    }
                    // Repacked into ARGB so that blendPixel can unpack source and destination the
                    // same way.
                    int s = (sa << 24) | (source[0] << 16) | (source[1] << 8) | source[2];
                    int blended = blendPixel(mode, s, d);
                    if (sa < 255) {
                        int r = channel(blended, 16, d, sa);
                        int g = channel(blended, 8, d, sa);
                        int b = channel(blended, 0, d, sa);
                        int a = Math.max(d >>> 24 & 0xff, sa);
                        blended = (a << 24) | (r << 16) | (g << 8) | b;
                    }
                    dstPixels[dstIndex] = blended;
                }
            }
        }

        private static int pixelIndex(Raster raster, int x, int y) {
            // Converts raster coordinates to sample-model coordinates. For example, x 12 with a
            // translate of 10 gives column 2. The stride is the scanline stride of the backing
            // array, which is wider than the raster for a child raster.
            int localX = x - raster.getSampleModelTranslateX();
            int localY = y - raster.getSampleModelTranslateY();
            // The cast assumes a SinglePixelPackedSampleModel; any other sample model throws
            // ClassCastException.
            int stride = ((SinglePixelPackedSampleModel) raster.getSampleModel()).getScanlineStride();
            // The buffer's own offset is added so that indexing starts at the raster's first
            // element.
            return raster.getDataBuffer().getOffset() + localY * stride + localX;
        }

        /**
         * Integer division truncates toward zero in both directions. For example, destination 200,
         * source 100 and alpha 128 give 200 + (-12800/255) = 200 - 50 = 150.
         */
        private static int channel(int blended, int shift, int target, int alpha) {
            int source = blended >>> shift & 0xff;
            int destination = target >>> shift & 0xff;
            return destination + (source - destination) * alpha / 255;
        }
    }

    /**
     * Same interpolation as in the context, used by blend(). For example, destination 100, source
     * 200 and alpha 255 return 200.
     */
    private static int channel(int blended, int shift, int target, int alpha) {
        int source = blended >>> shift & 0xff;
        int destination = target >>> shift & 0xff;
        return destination + (source - destination) * alpha / 255;
    }

    /**
     * 像素混合
     *
     * @param mode
     *            混合模式
     * @param src
     *            源像素
     * @param dst
     *            目标像素
     * @return 混合后的像素
     */
    private static int blendPixel(BlendMode mode, int src, int dst) {
        // The alpha bytes of both pixels are ignored here; callers apply alpha afterwards.
        int sr = src >>> 16 & 0xff;
        int sg = src >>> 8 & 0xff;
        int sb = src & 0xff;
        int dr = dst >>> 16 & 0xff;
        int dg = dst >>> 8 & 0xff;
        int db = dst & 0xff;
        int r;
        int g;
        int b;
        switch (mode) {
            case MULTIPLY:
                // Example: 200 * 100 / 255 = 78, which is always no brighter than either input.
                r = sr * dr / 255;
                g = sg * dg / 255;
                b = sb * db / 255;
                break;
            case SCREEN:
                // Example: 255 - 55 * 155 / 255 = 255 - 33 = 222, which is always no darker than
                // either input.
                r = 255 - (255 - sr) * (255 - dr) / 255;
                g = 255 - (255 - sg) * (255 - dg) / 255;
                b = 255 - (255 - sb) * (255 - db) / 255;
                break;
            case OVERLAY:
                r = overlay(sr, dr);
                g = overlay(sg, dg);
                b = overlay(sb, db);
                break;
            case DARKEN:
                r = Math.min(sr, dr);
                g = Math.min(sg, dg);
                b = Math.min(sb, db);
                break;
            case LIGHTEN:
                r = Math.max(sr, dr);
                g = Math.max(sg, dg);
                b = Math.max(sb, db);
                break;
            case DIFFERENCE:
                r = Math.abs(sr - dr);
                g = Math.abs(sg - dg);
                b = Math.abs(sb - db);
                break;
            case EXCLUSION:
                // Example: 200 + 100 - 40000/255 = 300 - 156 = 144.
                r = sr + dr - 2 * sr * dr / 255;
                g = sg + dg - 2 * sg * dg / 255;
                b = sb + db - 2 * sb * db / 255;
                break;
            case COLOR_DODGE:
                r = colorDodge(sr, dr);
                g = colorDodge(sg, dg);
                b = colorDodge(sb, db);
                break;
            case COLOR_BURN:
                r = colorBurn(sr, dr);
                g = colorBurn(sg, dg);
                b = colorBurn(sb, db);
                break;
            case HARD_LIGHT:
                // Overlay with its arguments swapped, so the branch depends on the source value
                // instead of the destination value.
                r = overlay(dr, sr);
                g = overlay(dg, sg);
                b = overlay(db, sb);
                break;
            case SOFT_LIGHT:
                r = softLight(sr, dr);
                g = softLight(sg, dg);
                b = softLight(sb, db);
                break;
            case NORMAL:
            default:
                r = sr;
                g = sg;
                b = sb;
                break;
        }
        // Clamping keeps each channel in 0..255 before packing, and the result alpha is always
        // 0xff.
        return 0xff000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int overlay(int source, int target) {
        // Below 128 the destination is multiplied, otherwise it is screened, each doubled. For
        // example, source 200 and destination 100 give 2*200*100/255 = 156.
        return target < 128
                ? 2 * source * target / 255
                : 255 - 2 * (255 - source) * (255 - target) / 255;
    }

    private static int colorDodge(int source, int target) {
        // A zero destination stays zero, even with a source of 255.
        if (target == 0) {
            return 0;
        }
        // 源通道为最大值时除数为零
        if (source >= 255) {
            return 255;
        }
        // Example: source 128 and destination 100 give 100*255/127 = 200.
        return Math.min(255, target * 255 / (255 - source));
    }

    private static int colorBurn(int source, int target) {
        // A destination of 255 stays 255, even with a source of 0.
        if (target >= 255) {
            return 255;
        }
        // 源通道为零时除数为零
        if (source <= 0) {
            return 0;
        }
        // Example: source 128 and destination 100 give 155*255/128 = 308, capped at 255, so the
        // result is 0.
        return 255 - Math.min(255, (255 - target) * 255 / source);
    }

    private static int softLight(int source, int target) {
        double s = source / 255.0;
        double d = target / 255.0;
        // Works on the 0..1 scale. A source of 0.5 makes the factor zero, which returns the
        // destination unchanged.
        double result = d + (2.0 * s - 1.0) * (d - d * d);
        // Rounded rather than truncated, unlike the integer modes. For example, 0.5 * 255 = 127.5
        // rounds to 128.
        return (int) Math.round(result * 255.0);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
