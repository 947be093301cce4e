/*
 * Renders selected pages of an OFD document into one image file per page, in PNG, JPG or BMP,
 * inside a single output directory. Constructors open or accept an OFDReader, prepare the
 * directory and build a CanvasImageMaker. Setters hold the output options in volatile fields.
 * export() turns the requested indexes into page numbers and passes each one to exportPage.
 * exportPage sizes and checks the page, draws it on a CanvasSurface, optionally rotates it,
 * converts it for the format, and encodes it with ImageIO along with resolution metadata. Each
 * export() call replaces the path and ImageInfo lists read by the getters, and close() ends the
 * use of the instance.
 */
package org.zallero.converter.export;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.zallero.converter.GeneralConvertException;
import org.zallero.converter.canvas.BufferedImageSurface;
import org.zallero.converter.canvas.CanvasImageMaker;
import org.zallero.converter.canvas.CanvasSurface;
import org.zallero.converter.pdf.CoordSystem;
import org.zallero.core.basicType.ST_Box;
import org.zallero.reader.OFDReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OFD 转 图片 转换器
 * <p>
 * 使用图元绘制引擎逐页渲染。
 * <p>
 * 内置以下处理：
 * <ul>
 *     <li>规范化导出格式（JPG 与 JPEG 等价）；</li>
 *     <li>PPM 非法时回退到默认值；</li>
 *     <li>背景处理：默认白底，背景色为空时 PNG 保留透明、JPG/BMP 使用白底；</li>
 *     <li>按质量写入 JPEG（JPEG 不支持 Alpha 通道）；</li>
 *     <li>逐页渲染，每页单独输出一张图片；</li>
 *     <li>写入主格式分辨率原生元数据：PNG pHYs / JPEG JFIF 密度；</li>
 *     <li>页面旋转：支持显式指定 90/180/270 度；</li>
 *     <li>单页像素上限：避免异常页面尺寸导致超大画布分配；</li>
 *     <li>可配置输出文件名规则；</li>
 *     <li>记录每页实际输出的尺寸等信息。</li>
 * </ul>
 */
public class CanvasImageExporter implements OFDExporter {

    private static final Logger logger = LoggerFactory.getLogger(CanvasImageExporter.class);

    /**
     * 默认渲染像素密度
     */
    public static final double DEFAULT_PPM = 15.0;

    /**
     * 默认 JPG 压缩质量
     */
    public static final float DEFAULT_JPEG_QUALITY = 0.92f;

    /**
     * 默认单页像素上限（约 8000 x 8000）
     */
    public static final long DEFAULT_MAX_PIXELS = 8000L * 8000L;

    /**
     * 默认输出文件名模板
     */
    public static final String DEFAULT_FILENAME_PATTERN = "page-%d";

    /**
     * 未知格式时的文件扩展名
     */
    private static final String UNKNOWN_EXTENSION = "img";

    /**
     * PNG 原生元数据格式
     */
    private static final String PNG_METADATA_NATIVE = "javax_imageio_png_1.0";

    /**
     * 文件名模板中的整型占位符，例如 %d、%03d、%2$d。
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%(?:\\d+\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?[dxoX]");

    /**
     * JPEG 原生元数据格式
     */
    private static final String JPEG_METADATA_NATIVE = "javax_imageio_jpeg_image_1.0";

    /**
     * OFD阅读器
     */
    private final OFDReader ofdReader;

    /**
     * 是否由本实例负责关闭 OFD 阅读器
     */
    private final boolean ownsReader;

    /**
     * 输出图片目录（绝对路径）
     */
    private final Path outDirPath;

    /**
     * 图元渲染引擎
     */
    private final CanvasImageMaker imageMaker;

    /**
     * 图片格式（PNG、JPG、BMP）
     */
    private volatile String imageFormat;

    /**
     * JPG 质量
     */
    private volatile float jpegQuality = DEFAULT_JPEG_QUALITY;

    /**
     * 背景色，为空时 PNG 透明、JPG 使用默认白底
     */
    private volatile Color background = Color.WHITE;

    /**
     * 顺时针旋转角度（0、90、180、270）
     */
    private volatile int rotation = 0;

    /**
     * 单页像素上限
     */
    private volatile long maxPixels = DEFAULT_MAX_PIXELS;

    /**
     * 输出文件名模板
     */
    private volatile String filenamePattern = DEFAULT_FILENAME_PATTERN;

    /**
     * 文件名索引基准
     */
    private volatile IndexBase filenameIndexBase = IndexBase.PAGE;

    /**
     * 导出器是否已关闭
     */
    private volatile boolean closed = false;

    /**
     * 实际导出的图片路径列表
     */
    private final List<Path> imgFileArr = new ArrayList<>();

    /**
     * 实际导出的图片详细信息列表
     */
    private final List<ImageInfo> imageInfos = new ArrayList<>();

    /**
     * OFD 转 图片 转换器
     *
     * @param ofdFile 待转换OFD文件路径
     * @param outDir  导出图片保存目录，不存在时自动创建
     * @throws IOException 读写过程中出现问题
     */
    public CanvasImageExporter(Path ofdFile, Path outDir) throws IOException {
        // Defaults to PNG output at DEFAULT_PPM.
        this(ofdFile, outDir, "PNG", DEFAULT_PPM);
    }
    /**
     * OFD 转 图片 转换器
     *
     * @param ofdInput 待转换OFD文件输入流
     * @param outDir   导出图片保存目录，不存在时自动创建
     * @throws IOException 读写过程中出现问题
     */
    public CanvasImageExporter(InputStream ofdInput, Path outDir) throws IOException {
        // Defaults to PNG output at DEFAULT_PPM, the same as the path-based constructor.
        this(ofdInput, outDir, "PNG", DEFAULT_PPM);
    }

    /**
     * OFD 转 图片 转换器
     *
     * @param ofdFile     待转换OFD文件路径
     * @param outDir      导出图片保存目录，不存在时自动创建
     * @param imageFormat 导出图片文件格式，支持 PNG、JPG、BMP（JPEG 等价于 JPG），不区分大小写
     * @param ppm         渲染像素密度，单位：像素/毫米，非法值（小于等于 0）将回退到默认值 {@value DEFAULT_PPM}
     * @throws IOException 读写过程中出现问题
     */
    public CanvasImageExporter(Path ofdFile, Path outDir, String imageFormat, double ppm) throws IOException {
        if (ofdFile == null) {
            throw new IllegalArgumentException("待转换OFD文件路径为空");
        }
        this.ofdReader = new OFDReader(ofdFile);
        this.ownsReader = true;
        // A failed check leaves no instance to close, so the reader opened above is closed here.
        try {
            this.outDirPath = prepareOutDir(outDir);
            this.imageMaker = createMaker(ppm);
            setImageFormat(imageFormat);
        } catch (IOException | RuntimeException e) {
            ofdReader.close();
            throw e;
        }
        // The warning comes after setup because createMaker has already swapped an invalid ppm for
        // DEFAULT_PPM.
        if (ppm <= 0) {
            logger.warn("PPM {} 非法，使用默认值 {}", ppm, DEFAULT_PPM);
        }
    }

    /**
     * OFD 转 图片 转换器
     *
     * @param ofdInput    待转换OFD文件输入流
     * @param outDir      导出图片保存目录，不存在时自动创建
     * @param imageFormat 导出图片文件格式，支持 PNG、JPG、BMP（JPEG 等价于 JPG），不区分大小写
     * @param ppm         渲染像素密度，单位：像素/毫米，非法值（小于等于 0）将回退到默认值 {@value DEFAULT_PPM}
     * @throws IOException 读写过程中出现问题
     */
    public CanvasImageExporter(InputStream ofdInput, Path outDir, String imageFormat, double ppm) throws IOException {
        if (ofdInput == null) {
            throw new IllegalArgumentException("待转换OFD文件流为空");
        }
        this.ofdReader = new OFDReader(ofdInput);
        this.ownsReader = true;
        // A failed check leaves no instance to close, so the reader opened above is closed here.
        try {
            this.outDirPath = prepareOutDir(outDir);
            this.imageMaker = createMaker(ppm);
            setImageFormat(imageFormat);
        } catch (IOException | RuntimeException e) {
            ofdReader.close();
            throw e;
        }
        if (ppm <= 0) {
            logger.warn("PPM {} 非法，使用默认值 {}", ppm, DEFAULT_PPM);
        }
    }

    /**
     * OFD 转 图片 转换器
     * <p>
     * 传入已打开的 {@link OFDReader}。
     * 该实例不会关闭传入的 reader，由调用方负责其生命周期。
     *
     * @param reader      OFDReader实例
     * @param outDir      导出图片保存目录，不存在时自动创建
     * @param imageFormat 导出图片文件格式，支持 PNG、JPG、JPEG、BMP，不区分大小写
     * @param ppm         渲染像素密度，单位：像素/毫米，非法值（小于等于 0）将回退到默认值 {@value DEFAULT_PPM}
     * @throws IOException 读写过程中出现问题
     */
    public CanvasImageExporter(OFDReader reader, Path outDir, String imageFormat, double ppm) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("OFD解析器为空");
        }
        this.ofdReader = reader;
        // The reader belongs to the caller, so a failing prepareOutDir or setImageFormat below
        // leaves it open, and close() never closes it.
        this.ownsReader = false;
        this.outDirPath = prepareOutDir(outDir);
        this.imageMaker = createMaker(ppm);
        setImageFormat(imageFormat);
        if (ppm <= 0) {
            logger.warn("PPM {} 非法，使用默认值 {}", ppm, DEFAULT_PPM);
        }
    }

    /**
     * Returns an absolute, normalized path. resolveOutputPath compares generated file parents
     * against this exact value, so the normalization matters. A path that exists as a regular file
     * is rejected, and a missing path is created together with any missing parents.
     */
    private static Path prepareOutDir(Path outDir) throws IOException {
        if (outDir == null) {
            throw new IllegalArgumentException("导出图片文件路径为空");
        }
        Path dir = outDir.toAbsolutePath().normalize();
        if (Files.exists(dir) && !Files.isDirectory(dir)) {
            throw new IllegalArgumentException(String.format("图片输出路径已存在同名文件：%s", dir));
        }
        if (!Files.exists(dir)) {
            Files.createDirectories(dir);
        }
        return dir;
    }

    private CanvasImageMaker createMaker(double ppm) {
        // Any ppm at or below zero becomes DEFAULT_PPM, so the maker always receives a positive
        // density.
        double actualPpm = ppm <= 0 ? DEFAULT_PPM : ppm;
        CanvasImageMaker maker = new CanvasImageMaker(ofdReader, actualPpm);
        // 页面图片默认不绘制调试边框
        maker.config.setDrawBoundary(false);
        return maker;
    }

    @Override
    public void export(int... indexes) throws GeneralConvertException {
        // closed is only checked here. A call already in progress when close() runs is not
        // interrupted.
        if (closed) {
            // 已关闭的导出器不能继续使用
            throw new GeneralConvertException("导出器已关闭");
        }
        // 规范化需要导出的页码序号
        List<Integer> targetPages = normalizePages(indexes);
        // Clearing before rendering means the getters never mix results from two calls. If a page
        // throws, the lists hold only the pages finished earlier in this call.
        imgFileArr.clear();
        imageInfos.clear();

        // The format is read once so every page in this call uses the same format and extension,
        // even if setImageFormat runs concurrently.
        String format = imageFormat;
        // 逐页渲染并输出
        for (int sequence = 0; sequence < targetPages.size(); sequence++) {
            int pageIndex = targetPages.get(sequence);
            exportPage(pageIndex, sequence, format);
        }
    }

    /**
     * A null or empty array selects pages 0 to pageCount-1. Otherwise the caller's order is kept,
     * out-of-range indexes are logged and dropped, and duplicates stay. For example, {2, 2}
     * exports page 2 twice; with IndexBase.PAGE both writes go to the same file, and the path is
     * listed twice. If every index is out of range, the result is empty and nothing is written.
     */
    private List<Integer> normalizePages(int[] indexes) {
        int pageCount = ofdReader.getNumberOfPages();
        List<Integer> targetPages = new LinkedList<>();
        if (indexes == null || indexes.length == 0) {
            // 直接指定页码未设定，则导出全部页
            for (int i = 0; i < pageCount; i++) {
                targetPages.add(i);
            }
            return targetPages;
        }
        for (int index : indexes) {
            if (index < 0 || index >= pageCount) {
                // 越界页码，记录警告后跳过
                logger.warn("页码 {} 超出范围 [0, {})，已跳过", index, pageCount);
                continue;
            }
            targetPages.add(index);
        }
        return targetPages;
    }

    private void exportPage(int pageIndex, int sequence, String format) {
        // The density and rotation are read once per page so that the pixel size, the recorded
        // ImageInfo and the written metadata all agree even if the setters run during export.
        double ppm = imageMaker.getPPM();
        int degree = rotation;
        // 按页原始尺寸换算像素尺寸
        ST_Box pageBox = imageMaker.pageSize(pageIndex);
        int baseW = pixelSize(pageBox.getWidth(), ppm);
        int baseH = pixelSize(pageBox.getHeight(), ppm);
        // 90/270 度旋转会互换宽高
        boolean swap = degree == 90 || degree == 270;
        int outW = swap ? baseH : baseW;
        int outH = swap ? baseW : baseH;
        // The limit is checked on the rotated size before any canvas is allocated. An oversized
        // page therefore fails without allocating memory for its pixels.
        checkMaxPixels(pageIndex, outW, outH);

        // JPG 不支持透明通道，无透明背景时回退为白底
        Color effectiveBackground = background;
        // A null background is kept only for PNG. For JPG and BMP it becomes white here, so the
        // canvas and the RGB conversion both start from an opaque fill.
        if (effectiveBackground == null && !supportsAlpha(format)) {
            effectiveBackground = Color.WHITE;
        }
        // 定位并校验输出路径，越界时在创建画布之前抛出异常
        Path dst = resolveOutputPath(pageIndex, sequence, format);

        // The page is always drawn at its unrotated size. Rotation happens afterwards on a second
        // surface.
        CanvasSurface surface = CanvasSurface.create(baseW, baseH, effectiveBackground);
        BufferedImage image = null;
        try {
            imageMaker.drawPage(surface, pageIndex);
            CanvasSurface output = surface;
            if (degree != 0) {
                output = rotateSurface(surface, degree, effectiveBackground);
            }
            try {
                image = toEncodableImage(output, format, effectiveBackground);
            } finally {
                // Only the extra surface made by rotateSurface is flushed here. The original
                // surface is flushed in the outer finally on every path, including failures.
                if (output != surface) {
                    output.flush();
                }
            }
            try {
                encode(image, dst, format, ppm);
            } finally {
                // 编码后即可释放原始高分辨率离屏画布
                image.flush();
            }
        } catch (IOException e) {
            throw new GeneralConvertException(String.format("图片导出失败，页码：%d，文件：%s", pageIndex, dst), e);
        } finally {
            surface.flush();
        }
        // A path and its ImageInfo are recorded only after encoding succeeds, so a failed page
        // leaves no entry.
        imgFileArr.add(dst);
        // 记录实际输出尺寸，旋转后为交换后的宽高
        imageInfos.add(new ImageInfo(pageIndex, outW, outH, degree, ppm, dst));
    }

    /**
     * Rounds up so that a partial pixel still gets a full pixel, and returns at least 1. The
     * epsilon stops floating-point noise from adding a pixel. For example, 210 mm at 15 ppm is
     * 3150; if the product comes out as 3150.0000000001, subtracting 1e-6 before the ceiling still
     * gives 3150 and not 3151.
     */
    private static int pixelSize(double millimeters, double ppm) {
        double epsilon = 1e-6;
        return Math.max(1, (int) Math.ceil(ppm * millimeters - epsilon));
    }

    /**
     * 旋转画布
     */
    private static CanvasSurface rotateSurface(CanvasSurface source, int degree, Color background) {
        // For 90 and 270 the output width and height are swapped; for example, a 3150 x 4455 page
        // becomes 4455 x 3150.
        int sourceW = source.getWidth();
        int sourceH = source.getHeight();
        boolean swap = degree == 90 || degree == 270;
        int outW = swap ? sourceH : sourceW;
        int outH = swap ? sourceW : sourceH;
        CanvasSurface target = CanvasSurface.create(outW, outH, background);
        Graphics2D g = target.createGraphics();
        try {
            // Nearest-neighbour interpolation with right-angle rotations moves pixels one to one
            // and does not blend them.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            switch (degree) {
                case 90:
                    // A 90 degree rotation maps source (x, y) to (outW - y, x). The translate
                    // moves the rotated image back into the visible area, and 180 and 270 use the
                    // matching corner. Any other degree falls through and copies the image
                    // unrotated; setRotation only stores 0, 90, 180 or 270.
                    g.translate(outW, 0);
                    g.rotate(Math.PI / 2);
                    break;
                case 180:
                    g.translate(outW, outH);
                    g.rotate(Math.PI);
                    break;
                case 270:
                    g.translate(0, outH);
                    g.rotate(Math.PI * 3 / 2);
                    break;
                default:
                    break;
            }
            g.drawImage(surfaceImage(source), 0, 0, null);
        } finally {
            g.dispose();
        }
        return target;
    }

    private static BufferedImage surfaceImage(CanvasSurface surface) {
        // Reading pixels needs the BufferedImage behind the surface. Any other CanvasSurface
        // implementation stops the page with GeneralConvertException.
        if (!(surface instanceof BufferedImageSurface)) {
            throw new GeneralConvertException(
                    String.format("画布实现 %s 不支持像素读取", surface.getClass().getName()));
        }
        return ((BufferedImageSurface) surface).getImage();
    }

    private void checkMaxPixels(int pageIndex, int width, int height) {
        long limit = maxPixels;
        // A limit of zero or below turns the check off, as setMaxPixels documents.
        if (limit <= 0) {
            return;
        }
        // The product is taken in long so that large dimensions cannot overflow int. For example,
        // 50000 x 50000 gives 2,500,000,000, which is above the default limit of 64,000,000.
        long pixels = (long) width * height;
        if (pixels > limit) {
            throw new GeneralConvertException(String.format("页码 %d 的图片尺寸 %d x %d（%d 像素）超过像素上限 %d 像素，" +
                    "可以通过 setPPM 降低分辨率或 setMaxPixels 调整上限", pageIndex, width, height, pixels, limit));
        }
    }

    /**
     * 为 JPG 等不支持透明通道的格式，将画布像素转换为 RGB 图像
     */
    private static BufferedImage toEncodableImage(CanvasSurface surface, String format, Color background) {
        BufferedImage source = surfaceImage(surface);
        // For PNG the surface's own image is returned, not a copy, so alpha is kept and no extra
        // buffer is allocated.
        if (supportsAlpha(format)) {
            return source;
        }
        BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            // 先填充背景色，再叠加绘制画布像素
            g.setComposite(AlphaComposite.Src);
            g.setColor(background == null ? Color.WHITE : background);
            g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
            g.setComposite(AlphaComposite.SrcOver);
            g.drawImage(source, 0, 0, null);
        } finally {
            g.dispose();
        }
        return rgb;
    }

    /**
     * 使用 ImageIO 输出图片
     */
    private void encode(BufferedImage image, Path dst, String format, double ppm) throws IOException {
        // ImageIO 中 JPEG 格式名称为 "JPEG"
        String writerFormat = "JPG".equals(format) ? "JPEG" : format;
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(writerFormat);
        // The first registered writer for the format name is used.
        ImageWriter writer = writers.next();
        try {
            ImageWriteParam param = writer.getDefaultWriteParam();
            // 仅当格式支持且能压缩时才设置质量（JPEG 支持），PNG/BMP 直接无损写出
            if (param.canWriteCompressed() && "JPEG".equals(writerFormat)) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                String[] compressionTypes = param.getCompressionTypes();
                if (compressionTypes != null && compressionTypes.length > 0) {
                    param.setCompressionType(compressionTypes[0]);
                }
                param.setCompressionQuality(jpegQuality);
            }
            // A null result means the writer falls back to its own default metadata.
            IIOMetadata metadata = buildMetadata(writer, param, image, writerFormat, ppm);

            // The file is truncated on open, so a larger earlier file leaves no stale bytes.
            try (OutputStream out = Files.newOutputStream(dst);
                 ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                // The try-with-resources closes the image stream before the file stream, so
                // buffered image bytes reach the file before it closes.
                writer.write(null, new IIOImage(image, null, metadata), param);
            }
        } finally {
            // The writer is disposed even when writing fails, which releases its native resources.
            writer.dispose();
        }
    }

    /**
     * 构造主格式分辨率原生元数据。元数据失败只降级为无元数据输出，不影响图片主内容。
     */
    private IIOMetadata buildMetadata(ImageWriter writer, ImageWriteParam param, BufferedImage image,
                                      String writerFormat, double ppm) {
        try {
            ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(image);
            IIOMetadata metadata = writer.getDefaultImageMetadata(type, param);
            String nativeFormat = metadata.getNativeMetadataFormatName();
            // With no native metadata format there is nowhere to put a density, so the default
            // metadata is returned unchanged. That also holds for any native format that is
            // neither the PNG nor the JPEG one, such as BMP's.
            if (nativeFormat == null) {
                return metadata;
            }
            if (PNG_METADATA_NATIVE.equals(nativeFormat)) {
                if (!applyPngPixelSize(metadata, nativeFormat, ppm)) {
                    logger.warn("PNG 分辨率元数据写入失败，降级为无元数据输出");
                    // If the density cannot be applied, this returns null rather than partly
                    // edited metadata.
                    return null;
                }
            } else if (JPEG_METADATA_NATIVE.equals(nativeFormat)) {
                if (!applyJpegDpi(metadata, nativeFormat, ppm)) {
                    logger.warn("JPEG 分辨率元数据写入失败，降级为无元数据输出");
                    return null;
                }
            }
            return metadata;
        } catch (Exception e) {
            // 元数据写入失败不影响图片本身, 降级为无元数据输出
            logger.warn("图片分辨率元数据构造失败，降级为无元数据输出：{}",
                    writerFormat, e);
            return null;
        }
    }

    /**
     * 向 PNG javax_imageio_png_1.0 标准元数据写入 pHYs 分辨率。
     * <p>
     * PPM 单位为"像素/毫米"，换算为米后写入 pixelsPerUnitXAxis/Y 和 unitSpecifier=meter。
     */
    private static boolean applyPngPixelSize(IIOMetadata metadata, String nativeFormat, double ppm) {
        if (ppm <= 0) {
            return true;
        }
        // The two steps come to ppm * 1000 pixels per metre. For example, 15 ppm gives 15000.
        double pixelSizeM = 1.0 / (ppm * 1000.0);
        int pixelsPerUnit = (int) Math.round(1.0 / pixelSizeM);
        // A ppm below 0.0005 rounds to 0 pixels per metre. That case is logged and treated as
        // success, and the metadata is left as it was.
        if (pixelsPerUnit <= 0) {
            logger.warn("PPM {} 过低，无法写入 PNG 分辨率元数据", ppm);
            return true;
        }
        try {
            // The first attempt appends a pHYs node to the native tree and writes the whole tree
            // back with setFromTree.
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(nativeFormat);
            root.appendChild(buildPngPhysNode(pixelsPerUnit));
            metadata.setFromTree(nativeFormat, root);
            return true;
        } catch (IIOInvalidTreeException | RuntimeException e) {
            logger.debug("PNG 标准格式树写入 pHYs 失败，改用 aux 标准节点", e);
        }
        try {
            // The fallback merges a tEXt entry whose keyword is pHYs and whose value is the
            // density text. The result is false only when this attempt fails as well.
            metadata.mergeTree(nativeFormat, buildPngAuxMetadataRoot(pixelsPerUnit));
            return true;
        } catch (IIOInvalidTreeException | RuntimeException e) {
            logger.debug("PNG aux 标准节点写入失败", e);
            return false;
        }
    }

    private static IIOMetadataNode buildPngPhysNode(int pixelsPerUnit) {
        IIOMetadataNode pHYs = new IIOMetadataNode("pHYs");
        pHYs.setAttribute("pixelsPerUnitXAxis", Integer.toString(pixelsPerUnit));
        pHYs.setAttribute("pixelsPerUnitYAxis", Integer.toString(pixelsPerUnit));
        pHYs.setAttribute("unitSpecifier", "meter");
        return pHYs;
    }

    private static IIOMetadataNode buildPngAuxMetadataRoot(int pixelsPerUnit) {
        IIOMetadataNode phys = new IIOMetadataNode("tEXtEntry");
        phys.setAttribute("keyword", "pHYs");
        phys.setAttribute("value", pixelsPerUnit + "," + pixelsPerUnit + ",meter");
        IIOMetadataNode text = new IIOMetadataNode("tEXt");
        text.appendChild(phys);
        IIOMetadataNode aux = new IIOMetadataNode(PNG_METADATA_NATIVE);
        aux.appendChild(text);
        return aux;
    }

    /**
     * 向 JPEG javax_imageio_jpeg_image_1.0 的 JFIF app0 节点写入像素密度。
     * <p>
     * resUnits=1 表示 DPI，Xdensity/Ydensity 由 PPM 换算：PPM 像素/毫米 * 25.4 = DPI。
     */
    private static boolean applyJpegDpi(IIOMetadata metadata, String nativeFormat, double ppm) {
        if (ppm <= 0) {
            return true;
        }
        // The density is ppm times MM_PER_INCH, rounded. Assuming 25.4 as the Javadoc states, 15
        // ppm gives 381.
        int dpi = (int) Math.round(ppm * CoordSystem.MM_PER_INCH);
        if (dpi <= 0) {
            logger.warn("PPM {} 过低，无法写入 JPEG 分辨率元数据", ppm);
            return true;
        }
        try {
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(nativeFormat);
            // JPEG 标准格式: JPEGvariety -> app0JFIF
            IIOMetadataNode jfif = findChild(root, "JPEGvariety");
            // JPEGvariety and app0JFIF are created only when missing. A new app0JFIF gets version
            // 1.2 and no thumbnail, and an existing one keeps its other attributes.
            if (jfif == null) {
                jfif = new IIOMetadataNode("JPEGvariety");
                root.appendChild(jfif);
            }
            IIOMetadataNode app0 = findChild(jfif, "app0JFIF");
            if (app0 == null) {
                app0 = new IIOMetadataNode("app0JFIF");
                app0.setAttribute("majorVersion", "1");
                app0.setAttribute("minorVersion", "2");
                app0.setAttribute("thumbWidth", "0");
                app0.setAttribute("thumbHeight", "0");
                jfif.appendChild(app0);
            }
            // 1 = DPI (dots per inch)
            app0.setAttribute("resUnits", "1");
            app0.setAttribute("Xdensity", Integer.toString(dpi));
            app0.setAttribute("Ydensity", Integer.toString(dpi));
            // setFromTree replaces the native metadata with the edited tree, including the
            // resolution attributes set just above.
            metadata.setFromTree(nativeFormat, root);
            return true;
        } catch (IIOInvalidTreeException | RuntimeException e) {
            logger.debug("JPEG 标准格式树写入 JFIF 密度失败", e);
            return false;
        }
    }

    /**
     * Returns the first direct child whose name matches, ignoring case, or null if there is none.
     * Deeper descendants are not searched.
     */
    private static IIOMetadataNode findChild(IIOMetadataNode parent, String nodeName) {
        for (int i = 0; i < parent.getLength(); i++) {
            if (nodeName.equalsIgnoreCase(parent.item(i).getNodeName())) {
                return (IIOMetadataNode) parent.item(i);
            }
        }
        return null;
    }

    /**
     * 构造单页输出路径，并校验文件名模板不会逃逸到输出目录之外。
     */
    private Path resolveOutputPath(int pageIndex, int sequence, String format) {
        // With IndexBase.SEQUENCE the number is the page's position in this export call, starting
        // at 0. Otherwise it is the page index. For example, export(4, 7) with "page-%d" produces
        // page-0 and page-1 in the first case, and page-4 and page-7 in the second.
        int index = filenameIndexBase == IndexBase.SEQUENCE ? sequence : pageIndex;
        // The pattern receives a single integer argument; setFilenamePattern accepts only patterns
        // with exactly one integer placeholder.
        String baseName = String.format(filenamePattern, index);
        Path dst = outDirPath.resolve(baseName + "." + extensionOf(format));
        // The generated file must sit directly in outDirPath. Names that resolve to a subdirectory
        // or to a parent directory are rejected before the canvas is created.
        if (!dst.normalize().getParent().equals(outDirPath)) {
            throw new GeneralConvertException(String.format("文件名模式 %s 生成的路径 %s 不在输出目录内", filenamePattern, dst));
        }
        return dst;
    }

    /**
     * 判断指定图片格式是否支持 Alpha 透明通道
     */
    private static boolean supportsAlpha(String format) {
        return "PNG".equals(format);
    }

    /**
     * 根据已规范化的导出格式取文件扩展名
     */
    private static String extensionOf(String format) {
        if ("JPG".equals(format)) {
            return "jpg";
        }
        if ("PNG".equals(format)) {
            return "png";
        }
        if ("BMP".equals(format)) {
            return "bmp";
        }
        // normalizeFormat only lets through PNG, JPG or BMP, so the img fallback is only reached
        // with some other string.
        return UNKNOWN_EXTENSION;
    }

    /**
     * 规范化导出图片格式：不区分大小写，JPEG 等价于 JPG，仅允许 PNG/JPG/BMP
     */
    private static String normalizeFormat(String format) {
        if (format == null || format.trim().isEmpty()) {
            throw new IllegalArgumentException("图片格式为空");
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale, so "png" always
        // becomes "PNG".
        String upper = format.trim().toUpperCase(Locale.ROOT);
        if ("JPEG".equals(upper)) {
            upper = "JPG";
        }
        if ("PNG".equals(upper) || "JPG".equals(upper) || "BMP".equals(upper)) {
            return upper;
        }
        throw new IllegalArgumentException(String.format("不支持的图片格式：%s，仅支持 PNG、JPG、BMP", format));
    }

    /**
     * 设置渲染像素密度（像素精度）
     *
     * @param ppm 每毫米像素数量，用于将OFD标准单位mm转换为像素单位
     */
    public void setPPM(double ppm) {
        if (ppm <= 0) {
            logger.warn("PPM {} 非法，设置被忽略", ppm);
            return;
        }
        // Later export calls use the new density both for pixel sizes and for metadata. An invalid
        // value leaves the current density in place.
        imageMaker.setPPM(ppm);
    }

    /**
     * 设置导出图片格式（导出文件类型）
     *
     * @param imageFormat 导出图片格式，支持 PNG、JPG、JPEG、BMP，不区分大小写
     */
    public void setImageFormat(String imageFormat) {
        this.imageFormat = normalizeFormat(imageFormat);
    }

    /**
     * 设置 JPG 压缩质量
     *
     * @param quality 范围 [0, 1]，超出会被修正到合法范围
     */
    public void setJpegQuality(float quality) {
        if (Float.isNaN(quality)) {
            logger.warn("JPG 质量为 NaN，设置被忽略");
            return;
        }
        // Values are clamped to the range 0 to 1, for example 1.5 becomes 1.0. NaN is rejected
        // above because it would get through the comparisons.
        float actual = Math.max(0f, Math.min(1f, quality));
        if (actual != quality) {
            logger.warn("JPG 质量 {} 超出范围 [0, 1]，已修正为 {}", quality, actual);
        }
        this.jpegQuality = actual;
    }

    /**
     * 设置背景色。默认白底；传入 null 时 PNG 透明，JPG/BMP 使用白底
     *
     * @param background 背景色，null 表示按格式使用默认背景
     */
    public void setBackground(Color background) {
        this.background = background;
    }

    /**
     * 设置页面顺时针旋转角度
     *
     * @param degree 旋转角度，支持 0、90、180、270，其他角度会被忽略
     */
    public void setRotation(int degree) {
        // Any multiple of 90 is accepted after reduction into the range 0 to 359. For example, -90
        // becomes 270 and 450 becomes 90. Values such as 45 are ignored with a warning.
        int normalized = ((degree % 360) + 360) % 360;
        if (normalized != 0 && normalized != 90 && normalized != 180 && normalized != 270) {
            logger.warn("旋转角度 {} 非法，仅支持 0/90/180/270，设置被忽略", degree);
            return;
        }
        this.rotation = normalized;
    }

    /**
     * 设置单页图片像素上限。超过上限时导出失败，设为 {@code <= 0} 时不限制。
     *
     * @param maxPixels 单页图片像素上限
     */
    public void setMaxPixels(long maxPixels) {
        this.maxPixels = maxPixels;
    }

    /**
     * 设置单个输出图片文件名模板。需包含且仅包含一个整型占位符（如 %d、%03d），输出目录由导出器控制。
     *
     * <pre>{@code
     * exporter.setFilenamePattern("page-%03d");   // page-000.png ...
     * }</pre>
     *
     * @param pattern 文件名模板
     */
    public void setFilenamePattern(String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) {
            throw new IllegalArgumentException("文件名模式为空");
        }
        // The regex accepts an optional argument index, flags, width and precision, and a d, x, o
        // or X conversion. The two find calls require exactly one match.
        Matcher placeholder = PLACEHOLDER_PATTERN.matcher(pattern);
        if (!placeholder.find()) {
            throw new IllegalArgumentException(String.format("文件名模式 %s 必须包含一个整型占位符", pattern));
        }
        if (placeholder.find()) {
            throw new IllegalArgumentException(String.format("文件名模式 %s 必须恰好包含一个整型占位符", pattern));
        }
        // The trial format with index 0 checks the formatted result for path separators and not
        // only the raw pattern text. It also throws straight away if the pattern cannot be
        // formatted with one integer.
        String sample = String.format(pattern, 0);
        if (sample.contains("/") || sample.contains("\\")) {
            throw new IllegalArgumentException(String.format("文件名模式 %s 不能包含路径分隔符", pattern));
        }
        this.filenamePattern = pattern;
    }

    /**
     * 设置输出文件名索引基准
     *
     * @param base 页码索引或顺序索引，默认为页码索引
     */
    public void setFilenameIndexBase(IndexBase base) {
        // null restores the default page-index numbering.
        this.filenameIndexBase = base == null ? IndexBase.PAGE : base;
    }

    /**
     * 获取实际导出的图片路径列表
     *
     * @return 不可修改的图片路径列表，内容为最近一次 {@link #export(int...)} 调用生成的图片路径，按导出顺序排列
     */
    public List<Path> getImgFilePaths() {
        // Both getters return read-only views of the live lists, so a later export() call changes
        // what an earlier view shows.
        return Collections.unmodifiableList(imgFileArr);
    }

    /**
     * 获取每页实际输出图片的详细信息（像素尺寸、旋转、密度等）
     *
     * @return 不可修改的图片信息列表，内容为最近一次 {@link #export(int...)} 调用生成的图片信息，按导出顺序排列
     */
    public List<ImageInfo> getImageInfos() {
        return Collections.unmodifiableList(imageInfos);
    }

    /**
     * 关闭导出器，仅关闭由本实例创建的 OFD 阅读器；由调用方传入的 reader 由调用方关闭
     *
     * @throws IOException 关闭过程异常
     */
    @Override
    public void close() throws IOException {
        // Repeat calls do nothing. closed is set before the reader is closed, so the exporter
        // counts as closed even if the reader's close throws.
        if (this.closed) {
            return;
        }
        this.closed = true;
        if (this.ownsReader && this.ofdReader != null) {
            this.ofdReader.close();
        }
    }
}
