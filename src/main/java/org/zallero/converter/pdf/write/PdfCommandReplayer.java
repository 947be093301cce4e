/*
 * Replays a page's list of intermediate drawing commands, in order, as operators on a PDFBox
 * content stream. Each command is first offered to an optional hook, then dispatched by type to
 * state, path, shading, pattern, image, border or marker output. A command that throws is logged
 * and skipped, and graphics states opened by SaveState are counted so that any left open are
 * closed after the loop. Images pass through drawImage, which shares instance state: a cache of
 * image XObjects that lasts across replay calls, and a pending mask that a masked image leaves for
 * the next uncached image to turn into an SMask. toImageXObject either keeps the source encoding
 * or decodes the image and re-encodes it, depending on the command's encoding.
 */
package org.zallero.converter.pdf.write;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.zallero.converter.pdf.font.ImageEncoding;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.Box;
import org.zallero.converter.pdf.model.ClipCommand;
import org.zallero.converter.pdf.model.ConcatMatrix;
import org.zallero.converter.pdf.model.ContentCommand;
import org.zallero.converter.pdf.model.DashPattern;
import org.zallero.converter.pdf.model.FillRule;
import org.zallero.converter.pdf.model.ImageBorderCommand;
import org.zallero.converter.pdf.model.ImageCommand;
import org.zallero.converter.pdf.model.LineCap;
import org.zallero.converter.pdf.model.LineJoin;
import org.zallero.converter.pdf.model.MarkerCommand;
import org.zallero.converter.pdf.model.PathCommand;
import org.zallero.converter.pdf.model.PatternCommand;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.converter.pdf.model.RectCommand;
import org.zallero.converter.pdf.model.RestoreState;
import org.zallero.converter.pdf.model.SaveState;
import org.zallero.converter.pdf.model.SetAlpha;
import org.zallero.converter.pdf.model.ShadingCommand;
import org.zallero.converter.pdf.model.StrokeStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指令回放器：把中间表示 {@code List<ContentCommand>} 逐条还原为
 * {@link PDPageContentStream} 上的 PDF 内容流操作。
 *
 * <p>覆盖图形状态保存/恢复、变换矩阵、透明度、笔画样式、矩形、裁剪、路径、
 * 渐变、图案、图像（含掩码转 SMask）、图像边框与标记注释。其余指令忽略并记录日志。</p>
 *
 * <p>调用方负责 {@link PDPageContentStream} 的生命周期（打开与关闭），
 * 本类只在其上追加操作符。</p>
 */
public final class PdfCommandReplayer {
    private static final Logger logger = LoggerFactory.getLogger(PdfCommandReplayer.class);

    /**
     * 通用命令钩子：调用方在处理每条指令之前先征询它，返回 {@code true}
     * 表示“已自行处理、本次回放跳过该指令”。
     */
    @FunctionalInterface
    public interface CommandHook {
        /**
         * @param command 即将回放的指令
         * @return {@code true} 则跳过本指令；{@code false} 走默认回放
         * @throws IOException 写入失败时抛出
         */
        boolean handle(ContentCommand command) throws IOException;
    }

    /**
     * Used for every clip and path append, and handed to the pattern writer and to each shading
     * writer, so it must not be null.
     */
    private final PdfPathFactory pathFactory;
    /**
     * Built once in the constructor around the same path factory, then reused for every
     * PatternCommand.
     */
    private final PdfPatternWriter patternWriter;
    /**
     * 按 {@link ImageCommand#getResourceKey()} 缓存的图片 XObject，
     * 同一位图资源只构造一次。
     */
    private final Map<String, PDImageXObject> imageCache = new HashMap<String, PDImageXObject>();
    /**
     * 待作为 SMask 关联到下一幅未缓存图像的掩码指令及其 XObject。
     */
    private ImageCommand pendingMask;
    /**
     * Set together with pendingMask by a masked image, and cleared by the next non-masked image.
     * That happens even when that image comes from the cache, in which case no SMask is built.
     */
    private PDImageXObject pendingMaskXObject;
    /** 资源名 {@code Img<n>} 的递增序号。 */
    private int imageIndex = 1;

    /**
     * @param pathFactory 几何→PDF 路径写入器
     */
    public PdfCommandReplayer(PdfPathFactory pathFactory) {
        this.patternWriter = new PdfPatternWriter(pathFactory);
        // Rejected here because the clip, path and shading branches of replay all dereference the
        // path factory.
        if (pathFactory == null) {
            throw new IllegalArgumentException("路径工厂不能为空");
        }
        this.pathFactory = pathFactory;
    }

    /** 页面级文字写入器，供 PatternCommand 内文字使用（缺省 null）。 */
    private PdfTextWriter textWriter;

    /** PatternCommand 内文字所用的字体注册器（缺省 null）。 */
    private TrueTypePdfFont.Registry fontRegistry;

    /**
     * 设置 PatternCommand 内文字所需的页面 {@link PdfTextWriter} 与字体注册器。
     */
    public void usePatternText(PdfTextWriter textWriter,
                               TrueTypePdfFont.Registry fontRegistry) {
        // Both values stay in effect for later replay calls and are passed unchanged to every
        // PatternCommand; if this method is never called, both arguments are null.
        this.textWriter = textWriter;
        this.fontRegistry = fontRegistry;
    }

    /**
     * 回放一页的指令序列。调用方负责创建/关闭传入的内容流。
     *
     * @param doc      目标文档（图片 XObject 构造需要）
     * @param stream   页面内容流
     * @param res      页资源字典（图片注册目标）
     * @param commands 中间表示指令列表
     */
    public void replay(PDDocument doc, PDPageContentStream stream,
                       PDResources res, List<ContentCommand> commands)
            throws IOException {
        // A null hook sends every command through the default dispatch.
        replay(doc, stream, res, commands, null);
    }

    /**
     * 回放一页的指令序列，{@code beforeDraw} 钩子见 {@link CommandHook}。
     */
    public void replay(PDDocument doc, PDPageContentStream stream,
                       PDResources res, List<ContentCommand> commands,
                       CommandHook beforeDraw) throws IOException {
        // A null list writes nothing at all, not even closing restores.
        if (commands == null) {
            return;
        }
        // 跟踪净打开的图形状态层数：单条指令失败被跳过时可能留下未配对的 q，
        // 循环结束后以等量 Q 收尾。
        int openStates = 0;
        // Order matters: q, cm, gs, stroke-style and clip commands change the state that the
        // commands after them draw with.
        for (ContentCommand command : commands) {
            try {
                // A hook that throws IOException is handled by the catch below, so only this
                // command is skipped. A SaveState the hook claims is not counted in openStates.
                if (beforeDraw != null && beforeDraw.handle(command)) {
                    continue;
                }
                if (command instanceof SaveState) {
                    stream.saveGraphicsState();
                    // Counted only after the save has been written, so a failed save does not
                    // cause an extra Q at the end.
                    openStates++;
                } else if (command instanceof RestoreState) {
                    // 无对应 save 的 Q 跳过，避免提前关闭外层图形状态。
                    if (openStates > 0) {
                        stream.restoreGraphicsState();
                        openStates--;
                    }
                } else if (command instanceof ConcatMatrix) {
                    // The six values a–f become the cm operands in the same order and are
                    // concatenated onto the current matrix until a matching restore.
                    AffineMatrix m = ((ConcatMatrix) command).getMatrix();
                    stream.transform(new Matrix(
                            (float) m.getA(), (float) m.getB(),
                            (float) m.getC(), (float) m.getD(),
                            (float) m.getE(), (float) m.getF()));
                } else if (command instanceof SetAlpha) {
                    SetAlpha a = (SetAlpha) command;
                    // Each SetAlpha makes a new ExtGState with both alphas set. It replaces the
                    // fill and stroke opacity for the rest of the current graphics-state level.
                    PDExtendedGraphicsState egs = new PDExtendedGraphicsState();
                    egs.setNonStrokingAlphaConstant(a.getFillAlpha());
                    egs.setStrokingAlphaConstant(a.getStrokeAlpha());
                    stream.setGraphicsStateParameters(egs);
                } else if (command instanceof StrokeStyle) {
                    StrokeStyle s = (StrokeStyle) command;
                    applyStrokeStyle(stream, s);
                } else if (command instanceof RectCommand) {
                    RectCommand r = (RectCommand) command;
                    // Rectangles are only filled, never stroked, using the nonzero rule. A null
                    // fill colour keeps whatever fill colour is current.
                    setFillColor(stream, r.getFillColor());
                    stream.addRect((float) r.getRect().getX(), (float) r.getRect().getY(),
                            (float) r.getRect().getWidth(), (float) r.getRect().getHeight());
                    stream.fill();
                } else if (command instanceof ClipCommand) {
                    ClipCommand c = (ClipCommand) command;
                    // The clip narrows the current graphics state, and only a later RestoreState
                    // undoes it.
                    pathFactory.clip(stream, c.getSegments(), c.getFillRule());
                } else if (command instanceof PathCommand) {
                    PathCommand p = (PathCommand) command;
                    // 透明度取自填充/描边颜色自身；小于 1 时以 q/gs/…/Q 包裹本次绘制。
                    float fa = p.getFillColor() == null ? 1f : p.getFillColor().getOpacity();
                    float sa = p.getStrokeColor() == null ? 1f : p.getStrokeColor().getOpacity();
                    logger.debug("[{}] PathCommand 颜色透明度 fill={}, stroke={}",
                            "OFD2PDF", fa, sa);
                    boolean needAlpha = fa < 1f || sa < 1f;
                    if (needAlpha) {
                        stream.saveGraphicsState();
                        setAlphaState(stream, fa, sa);
                    }
                    // The finally still emits Q if appending or painting throws, so the extra
                    // level is not left open; the exception then reaches the outer catch.
                    try {
                        if (p.getFillColor() != null) {
                            setFillColor(stream, p.getFillColor());
                        }
                        if (p.getStrokeColor() != null) {
                            setStrokeColor(stream, p.getStrokeColor());
                        }
                        pathFactory.append(stream, p.getSegments());
                        // Segments are appended first, then one painting operator chosen from the
                        // command's flags ends the path.
                        fillOrStroke(stream, p);
                    } finally {
                        if (needAlpha) {
                            stream.restoreGraphicsState();
                        }
                    }
                } else if (command instanceof ShadingCommand) {
                    ShadingCommand s = (ShadingCommand) command;
                    // A new shading writer is made for each command. The shading is built before
                    // the clip is written, so a failed build adds no clip to the stream.
                    PDShading shading = new PdfShadingWriter(pathFactory).createShading(doc, s);
                    pathFactory.clip(stream, s.getArea(), s.getFillRule());
                    stream.shadingFill(shading);
                } else if (command instanceof PatternCommand) {
                    // The pattern area is passed both inside the command and on its own. Opacity
                    // is fixed at 1, and the text writer and font registry may be null.
                    patternWriter.write(doc, stream, res, (PatternCommand) command,
                            ((PatternCommand) command).getArea(), 1.0f, null,
                            textWriter, fontRegistry);
                } else if (command instanceof ImageCommand) {
                    drawImage(doc, stream, res, (ImageCommand) command);
                } else if (command instanceof ImageBorderCommand) {
                    drawImageBorder(stream, (ImageBorderCommand) command);
                } else if (command instanceof MarkerCommand) {
                    // 以 PDF 注释行写出标记。
                    stream.appendRawCommands("% " + commentText(((MarkerCommand) command).getLabel()) + "\n");
                } else {
                    // 未覆盖的指令忽略，仅记录。
                    logger.debug("[{}] 回放时忽略指令：{}",
                            "OFD2PDF", command.getClass().getSimpleName());
                }
            } catch (IOException | RuntimeException e) {
                // 单条指令回放失败时跳过并记录，继续回放后续指令。
                logger.warn("[{}] 指令回放失败，已跳过：{}（{}）",
                        "OFD2PDF", command.getClass().getSimpleName(),
                        e.getMessage());
            }
        }
        // 补齐未闭合的图形状态。
        while (openStates-- > 0) {
            // Post-decrement example: openStates 2 writes two Q and the loop stops when the value
            // reaches -1. Only levels opened by SaveState are closed here.
            stream.restoreGraphicsState();
        }
    }

    /** PDF 注释行以 CR/LF 结束，标记文本中的换行替换为空格，使其保持在同一注释行内。 */
    private static String commentText(String label) {
        if (label == null) {
            // A null label passes through unchanged.
            return null;
        }
        // CR and LF are replaced one by one, so "a\r\nb" becomes "a  b" with two spaces.
        return label.replace('\r', ' ').replace('\n', ' ');
    }

    /** 应用笔画样式到内容流（线宽/端点/连接/斜接限制/虚线）。 */
    private static void applyStrokeStyle(PDPageContentStream stream, StrokeStyle s)
            throws IOException {
        // All five parameters are written every time, so each StrokeStyle fully replaces the
        // earlier stroke settings instead of merging with them.
        stream.setLineWidth((float) s.getLineWidthPt());
        stream.setLineCapStyle(pdfCap(s.getLineCap()));
        stream.setLineJoinStyle(pdfJoin(s.getLineJoin()));
        stream.setMiterLimit((float) s.getMiterLimit());
        DashPattern d = s.getDashPattern();
        double[] dash = d == null ? null : d.getDashArray();
        if (dash == null || dash.length == 0) {
            // A null pattern or an empty array gives an empty dash array with phase 0, which is a
            // solid line.
            stream.setLineDashPattern(new float[0], 0);
        } else {
            float[] arr = new float[dash.length];
            // Example: dash [3.0, 2.0] with phase 1.0 becomes the float array [3, 2] with phase 1.
            for (int i = 0; i < dash.length; i++) {
                arr[i] = (float) dash[i];
            }
            stream.setLineDashPattern(arr, (float) d.getDashPhase());
        }
    }

    /**
     * 设置非描边（{@code ca}）/描边（{@code CA}）不透明度到 ExtGState。
     */
    static void setAlphaState(PDPageContentStream stream, float fa, float sa)
            throws IOException {
        // Package-visible; the PathCommand branch calls it inside its own q/Q pair.
        PDExtendedGraphicsState egs = new PDExtendedGraphicsState();
        egs.setNonStrokingAlphaConstant(fa);
        egs.setStrokingAlphaConstant(sa);
        stream.setGraphicsStateParameters(egs);
    }

    /**
     * 图片回放（掩码 + 缓存 + SMask）。
     * <ul>
     *   <li>掩码图像暂存为 {@link #pendingMask}，不直接绘制。</li>
     *   <li>下一幅未缓存的图像若有暂存掩码，则由掩码逐像素生成 8bit DeviceGray
     *       SMask（非零像素 → 255，零像素 → 0），挂载为其 {@code /SMask}。</li>
     *   <li>图像按 {@link ImageCommand#getResourceKey()} 缓存并登记到页资源字典。</li>
     * </ul>
     * <p>放置矩阵轴对齐且尺寸与放置矩形一致时直接按矩形绘制，否则
     * {@code q cm 单位图像 Q}。</p>
     */
    private void drawImage(PDDocument doc, PDPageContentStream stream,
                           PDResources res, ImageCommand img) throws IOException {
        // A masked image is not drawn, cached or registered. It replaces any earlier pending mask,
        // and its XObject is built right away.
        if (img.isMasked()) {
            pendingMask = img;
            pendingMaskXObject = toImageXObject(doc, img);
            return;
        }
        // The key is the command's resource key. The cache belongs to this instance, so an image
        // seen on an earlier page is reused without being rebuilt.
        PDImageXObject xobj = imageCache.get(img.getResourceKey());
        if (xobj == null) {
            xobj = toImageXObject(doc, img);
            // 有暂存掩码 → 写 SMask。
            if (pendingMaskXObject != null) {
                // An SMask is built only here, when the image is not yet cached. The mask's own
                // pixel size sets the SMask size.
                PDImageXObject mask = pendingMaskXObject;
                int mw = mask.getWidth();
                int mh = mask.getHeight();
                PDColorSpace gray = PDDeviceGray.INSTANCE;
                // The SMask is a standalone image stream in the document: 8 bits per component,
                // DeviceGray, Flate-compressed.
                COSStream smask = doc.getDocument().createCOSStream();
                smask.setItem(COSName.TYPE, COSName.XOBJECT);
                smask.setItem(COSName.SUBTYPE, COSName.IMAGE);
                smask.setInt(COSName.WIDTH, mw);
                smask.setInt(COSName.HEIGHT, mh);
                smask.setInt(COSName.BITS_PER_COMPONENT, 8);
                smask.setItem(COSName.COLORSPACE, gray);
                smask.setItem(COSName.FILTER, COSName.FLATE_DECODE);
                // One alpha byte per mask pixel, e.g. a 4×3 mask gives 12 bytes. Pixels are read
                // from the decoded mask image, so RGB and packed 1-bit masks map pixel for pixel.
                byte[] alpha = new byte[mw * mh];
                // The mask is decoded to an opaque image, and masking with 0xFFFFFF drops the
                // alpha byte. Example: 0x000000 gives 0 (transparent) and 0x010000 gives 255.
                BufferedImage maskImage = mask.getOpaqueImage();
                for (int i = 0; i < alpha.length; i++) {
                    // 零像素 → 透明 0；非零像素 → 不透明 255
                    alpha[i] = (byte) ((maskImage.getRGB(i % mw, i / mw) & 0xFFFFFF) == 0 ? 0 : 0xFF);
                }
                // The stream compresses with Flate as bytes are written. Closing it in the finally
                // completes the stream data.
                OutputStream smOut = smask.createOutputStream(COSName.FLATE_DECODE);
                try {
                    smOut.write(alpha);
                } finally {
                    smOut.close();
                }
                // The SMask is attached before caching, so every later draw with the same key
                // reuses the masked XObject.
                xobj.getCOSObject().setItem(COSName.SMASK, smask);
            }
            imageCache.put(img.getResourceKey(), xobj);
        }
        // The pending mask is cleared after any non-masked image, whether it was built now or
        // taken from the cache.
        pendingMask = null;
        pendingMaskXObject = null;
        Box b = img.getPlacement();
        // 登记位图到本页资源字典。
        registerImage(doc, res, img, xobj);

        // 放置矩阵非轴对齐或尺寸不符时，以矩阵变换后在单位方格内绘制。
        AffineMatrix mat = img.getPlacementMatrix();
        // Example: a 100×50 box with matrix a=100, b=0, c=0, d=50 is drawn straight into the box,
        // and the matrix's e and f are not used. A matrix with b=0.5 takes the q cm … Q path.
        if (mat != null && !isAxisAligned(mat, b)) {
            stream.saveGraphicsState();
            stream.transform(new Matrix(
                    (float) mat.getA(), (float) mat.getB(),
                    (float) mat.getC(), (float) mat.getD(),
                    (float) mat.getE(), (float) mat.getF()));
            // Inside cm, the 0..1 unit square is mapped by the placement matrix onto the page.
            stream.drawImage(xobj, 0f, 0f, 1f, 1f);
            stream.restoreGraphicsState();
            return;
        }
        stream.drawImage(xobj, (float) b.getX(), (float) b.getY(),
                (float) b.getWidth(), (float) b.getHeight());
    }

    /** 注册位图到资源字典并返回 {@code /Name}，名称已指向同一 XObject 时不重复登记。 */
    private COSName registerImage(PDDocument doc, PDResources res,
                                  ImageCommand img, PDImageXObject xobj)
            throws IOException {
        // The name is "Im" plus the absolute hash of the key, so the same key always gives the
        // same name. put replaces whatever was stored under that name.
        COSName name = COSName.getPDFName(
                "Im" + Math.abs(img.getResourceKey().hashCode()));
        if (res.getXObject(name) != xobj) {
            res.put(name, xobj);
        }
        return name;
    }

    private COSName registerImage(PDDocument doc, PDResources res,
                                  ImageCommand img) throws IOException {
        // Looks up or builds the cached XObject the same way drawImage does, then reuses any
        // resource name that already refers to it.
        PDImageXObject xobj = imageCache.get(img.getResourceKey());
        if (xobj == null) {
            xobj = toImageXObject(doc, img);
            imageCache.put(img.getResourceKey(), xobj);
        }
        for (COSName name : res.getXObjectNames()) {
            if (res.getXObject(name) == xobj) {
                return name;
            }
        }
        // Post-increment: the first new name is Img1, then Img2. The counter belongs to the
        // instance, not to a page.
        COSName name = COSName.getPDFName("Img" + imageIndex++);
        res.put(name, xobj);
        return name;
    }

    /** 放置矩阵无错切、水平正向且缩放与放置矩形尺寸一致 → 可直接按矩形绘制。 */
    private static boolean isAxisAligned(AffineMatrix m, Box b) {
        if (m == null) {
            // A null matrix counts as aligned, which selects the plain box drawing.
            return true;
        }
        // Shear uses a tolerance of 1e-6 and size uses 1e-3. Example: a=100.0004 against a width
        // of 100 still matches. A negative d passes as long as |d| equals the height.
        double tol = 1e-6;
        boolean noShear = Math.abs(m.getB()) < tol && Math.abs(m.getC()) < tol;
        boolean posX = m.getA() > 0;
        boolean dimsMatch = Math.abs(m.getA() - b.getWidth()) < 1e-3
                && Math.abs(Math.abs(m.getD()) - b.getHeight()) < 1e-3;
        return noShear && posX && dimsMatch;
    }

    /** 构造图片 XObject：DCT/JPX/JBIG2/CCITT 原编码直通；其余 ImageIO 解码重编码。 */
    private static PDImageXObject toImageXObject(PDDocument doc, ImageCommand img)
            throws IOException {
        byte[] data = img.getImageData();
        if (img.getEncoding() == ImageEncoding.JPEG) {
            // JPEG bytes go to JPEGFactory unchanged, and the size and colour come from the JPEG
            // data rather than from the command.
            return JPEGFactory.createFromStream(doc, new ByteArrayInputStream(data));
        }
        // JPX 原编码直通，按 DeviceRGB 声明。
        if (img.getEncoding() == ImageEncoding.JPEG2000) {
            // Declared as 8 bits per component with the command's pixel width and height.
            return rawImage(doc, data, COSName.JPX_DECODE, img,
                    PDDeviceRGB.INSTANCE);
        }
        // JBIG2：剥除文件头后按嵌入格式写入。
        if (img.getEncoding() == ImageEncoding.JBIG2) {
            return jbig2Image(doc, data, img);
        }
        // CCITT 原编码直通，按 1bpc DeviceGray 声明。
        if (img.getEncoding() == ImageEncoding.CCITT) {
            PDImageXObject fax = rawImage(doc, data, COSName.CCITTFAX_DECODE, img,
                    PDDeviceGray.INSTANCE);
            // The command carries no fax parameters, so Group 4 (K -1) is declared, with the
            // image size as columns and rows.
            fax.setBitsPerComponent(1);
            COSDictionary parms = new COSDictionary();
            parms.setInt(COSName.K, -1);
            parms.setInt(COSName.COLUMNS, img.getPixelWidth());
            parms.setInt(COSName.ROWS, img.getPixelHeight());
            fax.getCOSObject().setItem(COSName.DECODE_PARMS, parms);
            return fax;
        }
        // GIF is checked before the general ImageIO path because it follows its own opaque/alpha
        // rule.
        if (isGif(data)) {
            return gifImage(doc, data);
        }
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
        // ImageIO.read returns null when no reader accepts the data. The IOException makes the
        // replay loop log and skip the command.
        if (bi == null) {
            throw new IOException("无法解码图像数据：" + img.getResourceKey());
        }
        // 带 alpha 通道但全部不透明：按 JPEG 加全不透明 SMask 写出；其余无损写出。
        if (isOpaqueAlpha(bi)) {
            // Only images with an alpha channel where every pixel is opaque go to JPEG. Images
            // with no alpha, or with real transparency, stay lossless.
            return lossyOpaqueImage(doc, bi);
        }
        return LosslessFactory.createFromImage(doc, bi);
    }

    /** 图像带 alpha 通道且所有像素 alpha 均为 255。 */
    private static boolean isOpaqueAlpha(BufferedImage bi) {
        // No alpha channel means false, so such images take the lossless branch.
        if (!bi.getColorModel().hasAlpha()) {
            return false;
        }
        int w = bi.getWidth();
        int h = bi.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The unsigned shift takes the alpha byte. Example: 0x80FFFFFF gives 0x80, so the
                // method returns false at the first such pixel.
                if ((bi.getRGB(x, y) >>> 24) != 0xFF) {
                    return false;
                }
            }
        }
        return true;
    }

    /** RGBA→RGB 拍平白底 + JPEG 0.75 + alpha 全 255 的 8bit DeviceGray SMask。 */
    private static PDImageXObject lossyOpaqueImage(PDDocument doc, BufferedImage bi)
            throws IOException {
        int w = bi.getWidth();
        int h = bi.getHeight();
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            g.setColor(Color.WHITE);
            // The white fill shows only where source pixels are not fully opaque.
            g.fillRect(0, 0, w, h);
            g.drawImage(bi, 0, 0, null);
        } finally {
            g.dispose();
        }
        // JPEG quality is 0.75, and the output drops any alpha that was in the source.
        PDImageXObject xobj = JPEGFactory.createFromImage(doc, rgb, 0.75f);
        // An all-255 SMask keeps the JPEG fully opaque.
        xobj.getCOSObject().setItem(COSName.SMASK, opaqueSmask(doc, w, h));
        return xobj;
    }

    /** 按文件头识别 GIF87a / GIF89a。 */
    private static boolean isGif(byte[] d) {
        // Needs more than 6 bytes, and the first six must spell GIF87a or GIF89a.
        return d != null && d.length > 6
                && d[0] == 'G' && d[1] == 'I' && d[2] == 'F'
                && d[3] == '8' && (d[4] == '7' || d[4] == '9') && d[5] == 'a';
    }

    /** GIF：带 alpha 时无损写出；否则白底拍平为 JPEG 0.75 并挂全不透明 SMask。 */
    private static PDImageXObject gifImage(PDDocument doc, byte[] data)
            throws IOException {
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(data));
        if (bi == null) {
            throw new IOException("无法解码 GIF 图像");
        }
        if (bi.getColorModel().hasAlpha()) {
            // A GIF with an alpha channel keeps its transparency through lossless output.
            return LosslessFactory.createFromImage(doc, bi);
        }
        int w = bi.getWidth();
        int h = bi.getHeight();
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(bi, 0, 0, null);
        } finally {
            g.dispose();
        }
        // Same flattening and quality as lossyOpaqueImage, applied here to a GIF without alpha.
        PDImageXObject xobj = JPEGFactory.createFromImage(doc, rgb, 0.75f);
        xobj.getCOSObject().setItem(COSName.SMASK, opaqueSmask(doc, w, h));
        return xobj;
    }

    /** w×h 全 255 的 8bit DeviceGray SMask（FLATE，不透明掩码）。 */
    private static COSStream opaqueSmask(PDDocument doc, int w, int h)
            throws IOException {
        COSStream smask = doc.getDocument().createCOSStream();
        smask.setItem(COSName.TYPE, COSName.XOBJECT);
        smask.setItem(COSName.SUBTYPE, COSName.IMAGE);
        smask.setInt(COSName.WIDTH, w);
        smask.setInt(COSName.HEIGHT, h);
        smask.setInt(COSName.BITS_PER_COMPONENT, 8);
        smask.setItem(COSName.COLORSPACE, PDDeviceGray.INSTANCE);
        smask.setItem(COSName.FILTER, COSName.FLATE_DECODE);
        // One 0xFF byte per pixel; for example, 10×4 gives 40 bytes.
        byte[] alpha = new byte[w * h];
        java.util.Arrays.fill(alpha, (byte) 0xFF);
        OutputStream out = smask.createOutputStream(COSName.FLATE_DECODE);
        try {
            out.write(alpha);
        } finally {
            out.close();
        }
        return smask;
    }

    /**
     * JBIG2 嵌入：剥除文件头，生成 1bpc DeviceGray 的 JBIG2Decode XObject。
     */
    private static PDImageXObject jbig2Image(PDDocument doc, byte[] data,
                                             ImageCommand img) throws IOException {
        byte[] embedded = stripJbig2FileHeader(data);
        // Declared as 1 bit per component DeviceGray, using the command's pixel size rather than
        // anything in the stripped data.
        return new PDImageXObject(doc,
                new ByteArrayInputStream(embedded), COSName.JBIG2_DECODE,
                img.getPixelWidth(), img.getPixelHeight(),
                1, PDDeviceGray.INSTANCE);
    }

    /**
     * 剥 JBIG2 文件头：8 字节签名 + 1 字节 flags，flags bit1 为 0（页数已知）时再跳过 4 字节页数。
     * 不带签名的数据原样返回。
     */
    static byte[] stripJbig2FileHeader(byte[] data) {
        byte[] sig = {(byte) 0x97, 'J', 'B', '2', '\r', '\n',
                (byte) 0x1A, '\n'};
        // Inputs of 9 bytes or fewer are returned unchanged; they cannot hold the signature, the
        // flags and any data.
        if (data == null || data.length <= 9) {
            return data;
        }
        for (int i = 0; i < sig.length; i++) {
            // The first eight bytes must equal sig exactly, or the input is returned as given.
            if (data[i] != sig[i]) {
                return data;
            }
        }
        // Flags bit 1 (value 0x02) clear means a 4-byte page count follows the flags byte. Flags
        // 0x02 gives offset 9.
        boolean hasPageCount = (data[8] & 0x02) == 0;
        // The offset is 9 or 13. For example, a 20-byte input with flags bit1 clear yields 7 bytes.
        int offset = 9 + (hasPageCount ? 4 : 0);
        if (data.length <= offset) {
            // If the header would consume all of the data, the original array is returned.
            return data;
        }
        byte[] out = new byte[data.length - offset];
        System.arraycopy(data, offset, out, 0, out.length);
        return out;
    }

    /** 原编码直通：以给定滤镜、8bpc 与色彩空间构造 image XObject。 */
    private static PDImageXObject rawImage(PDDocument doc, byte[] data,
                                           COSName filter, ImageCommand img,
                                           PDColorSpace colorSpace)
            throws IOException {
        // Always 8 bits per component; the CCITT caller changes this to 1 afterwards.
        return new PDImageXObject(doc, new ByteArrayInputStream(data), filter,
                img.getPixelWidth(), img.getPixelHeight(), 8, colorSpace);
    }

    /** 图像边框：按线宽、颜色与虚线描边矩形或圆角矩形。 */
    private static void drawImageBorder(PDPageContentStream stream,
                                        ImageBorderCommand border)
            throws IOException {
        // A width of zero or less draws nothing and writes no q.
        if (border.getLineWidthPt() <= 0) {
            return;
        }
        // The q/Q pair keeps the border's stroke style and colour from carrying over into later
        // commands.
        stream.saveGraphicsState();
        // Cap, join and miter limit are fixed at butt, miter and 10; only width and dash come from
        // the border.
        applyStrokeStyle(stream, new StrokeStyle(border.getLineWidthPt(),
                LineCap.BUTT, LineJoin.MITER, 10.0, border.getDashPattern()));
        // A null colour strokes with whatever stroking colour is current.
        if (border.getColor() != null) {
            setStrokeColor(stream, border.getColor());
        }
        Box box = border.getRect();
        double radius = border.getEffectiveCornerRadiusPt();
        // A radius of zero or less draws a plain rectangle.
        if (radius <= 0) {
            stream.addRect((float) box.getX(), (float) box.getY(),
                    (float) box.getWidth(), (float) box.getHeight());
        } else {
            appendRoundRect(stream, box, radius);
        }
        stream.stroke();
        stream.restoreGraphicsState();
    }

    /** 圆角矩形 path；四分之一圆用贝塞尔近似，控制点系数 {@code 0.5522847498}。 */
    private static void appendRoundRect(PDPageContentStream stream,
                                        Box box, double radius)
            throws IOException {
        double x = box.getX();
        double y = box.getY();
        double width = box.getWidth();
        double height = box.getHeight();
        // The radius is clamped to half the shorter side. Example: a 40×20 box with radius 15
        // gives r=10 and k≈5.52.
        double r = Math.min(radius, Math.min(width, height) / 2d);
        double k = r * 0.5522847498d;
        // The path starts on the y edge just past the corner at (x, y). It runs toward x+width,
        // then turns the four corners in order, with each arc replacing r units of the two edges
        // it joins.
        stream.moveTo((float) (x + r), (float) y);
        stream.lineTo((float) (x + width - r), (float) y);
        stream.curveTo((float) (x + width - r + k), (float) y,
                (float) (x + width), (float) (y + r - k),
                (float) (x + width), (float) (y + r));
        stream.lineTo((float) (x + width), (float) (y + height - r));
        stream.curveTo((float) (x + width),
                (float) (y + height - r + k),
                (float) (x + width - r + k),
                (float) (y + height),
                (float) (x + width - r),
                (float) (y + height));
        stream.lineTo((float) (x + r), (float) (y + height));
        stream.curveTo((float) (x + r - k),
                (float) (y + height),
                (float) x,
                (float) (y + height - r + k),
                (float) x,
                (float) (y + height - r));
        stream.lineTo((float) x, (float) (y + r));
        stream.curveTo((float) x,
                (float) (y + r - k),
                (float) (x + r - k),
                (float) y,
                (float) (x + r),
                (float) y);
        // Closing the path joins the last arc to the start point before the caller strokes.
        stream.closePath();
    }

    /**
     * Chooses B/B*, f/f* or S from the flags; the starred forms are used only for EVEN_ODD. A path
     * with neither flag set is stroked.
     */
    private static void fillOrStroke(PDPageContentStream stream, PathCommand p)
            throws IOException {
        boolean evenOdd = p.getFillRule() == FillRule.EVEN_ODD;
        if (p.isFill() && p.isStroke()) {
            if (evenOdd) stream.fillAndStrokeEvenOdd(); else stream.fillAndStroke();
        } else if (p.isFill()) {
            if (evenOdd) stream.fillEvenOdd(); else stream.fill();
        } else {
            stream.stroke();
        }
    }

    static void setFillColor(PDPageContentStream stream, PdfColor color)
            throws IOException {
        // A null colour writes nothing, leaving the current non-stroking colour in effect.
        if (color == null) {
            return;
        }
        switch (color.getColorSpace()) {
            case GRAY:
                stream.setNonStrokingColor(color.getChannel(0));
                break;
            case CMYK:
                stream.setNonStrokingColor(color.getChannel(0), color.getChannel(1),
                        color.getChannel(2), color.getChannel(3));
                break;
            // Every colour space other than GRAY and CMYK is written with three channels.
            default:
                stream.setNonStrokingColor(color.getChannel(0), color.getChannel(1),
                        color.getChannel(2));
                break;
        }
    }

    static void setStrokeColor(PDPageContentStream stream, PdfColor color)
            throws IOException {
        // Mirrors setFillColor for the stroking colour, with the same null and default rules.
        if (color == null) {
            return;
        }
        switch (color.getColorSpace()) {
            case GRAY:
                stream.setStrokingColor(color.getChannel(0));
                break;
            case CMYK:
                stream.setStrokingColor(color.getChannel(0), color.getChannel(1),
                        color.getChannel(2), color.getChannel(3));
                break;
            default:
                stream.setStrokingColor(color.getChannel(0), color.getChannel(1),
                        color.getChannel(2));
                break;
        }
    }

    /** OFD LineCap → PDF 线端型（0 平头 / 1 圆 / 2 方头）。 */
    private static int pdfCap(LineCap cap) {
        // Any other value, null included, maps to 0.
        if (cap == LineCap.ROUND) return 1;
        if (cap == LineCap.SQUARE) return 2;
        return 0;
    }

    /** OFD LineJoin → PDF 线连接型（0 斜接 / 1 圆 / 2 斜切）。 */
    private static int pdfJoin(LineJoin join) {
        // Any other value, null included, maps to 0.
        if (join == LineJoin.ROUND) return 1;
        if (join == LineJoin.BEVEL) return 2;
        return 0;
    }
}
