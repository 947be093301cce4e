package org.zallero.converter.export;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.zallero.converter.GeneralConvertException;
import org.zallero.converter.canvas.CanvasImageMaker;
import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.model.Box;
import org.zallero.converter.pdf.model.ContentCommand;
import org.zallero.converter.pdf.model.PdfPageContent;
import org.zallero.converter.pdf.model.TextCommand;
import org.zallero.converter.pdf.render.PageRendererImpl;
import org.zallero.converter.pdf.write.PdfCommandReplayer;
import org.zallero.converter.pdf.write.PdfFontFactory;
import org.zallero.converter.pdf.write.PdfPathFactory;
import org.zallero.converter.pdf.write.PdfStructureWriter;
import org.zallero.converter.pdf.write.PdfTextWriter;
import org.zallero.converter.pdf.write.StructureSource;
import org.zallero.converter.utils.CommonUtil;
import org.zallero.core.annotation.pageannot.Annot;
import org.zallero.core.basicStructure.pageObj.Page;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.signatures.appearance.StampAnnot;
import org.zallero.reader.OFDReader;
import org.zallero.reader.model.AnnotionEntity;
import org.zallero.reader.model.StampAnnotEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 导出类
 */
public class PDFExporter implements OFDExporter
{
    private static final Logger logger = LoggerFactory.getLogger(PDFExporter.class);

    /**
     * Prefix used in every log message of this class, so its warnings can be filtered together.
     */
    private static final String DIAGNOSTIC_TAG = "OFD2PDF";

    /**
     * Resolution for both the full-page fallback raster and nested OFD seal rendering. At 300 DPI
     * one pt is 300 / 72 ≈ 4.167 px.
     */
    private static final int SNAPSHOT_DPI = 300;

    private static final String ENCRYPTIONS_FILE = "Encryptions.xml";

    private final OFDReader ofdReader;

    private PdfFontFactory fontFactory;

    private TrueTypePdfFont.Registry fontRegistry;

    private int fontSubstitutionCount;

    /**
     * True only when this instance created the reader itself. closeQuietly closes the reader only
     * in that case.
     */
    private final boolean ownsReader;

    private final Path outputPath;

    private final OutputStream outputStream;

    private boolean closed = false;

    private boolean exported = false;

    private PDDocument document;

    /**
     * Kept in the same order as exportedPages. Both lists are filled together at the end of
     * renderPage and passed to the structure writer.
     */
    private final List<String> exportedPageIds = new ArrayList<>();

    private Map<String, List<SealStamp>> sealStampsByPage;

    private final List<PDPage> exportedPages = new ArrayList<>();

    private Map<String, List<Annot>> annotationsByPage;

    /**
     * 创建导出器，输入 OFD 文件路径
     *
     * @param ofdFilePath   输入OFD文件的路径
     * @param pdfFilePath   导出pdf文件路径
     * @throws IOException 新文件打开失败或者原文件找不到
     */
    public PDFExporter(Path ofdFilePath, Path pdfFilePath) throws IOException {
        // If the output file is absent, it is created empty here. It therefore exists even when
        // export is never called or fails.
        this(new OFDReader(ofdFilePath), true,
                prepareFile(pdfFilePath), null);
    }

    /**
     * 创建导出器，输入 OFD 输入流
     *
     * @param ofdInStream  输入 OFD 文件的输入流
     * @param pdfOutStream 输出 PDF 文件的输出流
     * @throws IOException IO异常
     */
    public PDFExporter(InputStream ofdInStream, OutputStream pdfOutStream) throws IOException {
        this(new OFDReader(ofdInStream), true,
                null, requireStream(pdfOutStream));
    }

    /**
     * 创建导出器，使用已经打开的 OFD 阅读器
     *
     * @param ofdReader   OFD阅读器
     * @param pdfFilePath 导出pdf文件路径
     * @throws IOException 新文件打开失败
     */
    public PDFExporter(OFDReader ofdReader, Path pdfFilePath) throws IOException {
        this(ofdReader, false,
                prepareFile(pdfFilePath), null);
    }

    /**
     * 创建导出器，使用已经打开的 OFD 阅读器
     *
     * @param ofdReader    OFD阅读器
     * @param pdfOutStream 输出 PDF 文件的输出流
     */
    public PDFExporter(OFDReader ofdReader, OutputStream pdfOutStream) {
        this(ofdReader, false,
                null, requireStream(pdfOutStream));
    }

    /**
     * All public constructors end here. A null reader is rejected, and exactly one of outputPath
     * and outputStream is non-null.
     */
    private PDFExporter(OFDReader ofdReader, boolean ownsReader, Path outputPath, OutputStream outputStream) {
        if (ofdReader == null) {
            throw new IllegalArgumentException("待转换 OFD 为空");
        }
        this.ofdReader = ofdReader;
        this.ownsReader = ownsReader;
        this.outputPath = outputPath;
        this.outputStream = outputStream;
    }

    @Override
    public void export(int... indexes) throws GeneralConvertException {
        if (closed) {
            throw new GeneralConvertException("PDF 导出器已关闭");
        }
        // 收集有效范围内的页索引
        List<Integer> target = new LinkedList<>();
        int total = ofdReader.getNumberOfPages();
        // Null or empty indexes mean every page, in document order.
        if (indexes == null || indexes.length == 0) {
            // 全量导出
            for (int i = 0; i < total; i++) {
                target.add(i);
            }
        } else {
            // Out-of-range indexes are dropped silently. Duplicates are kept, so a repeated index
            // yields a repeated page, and the given order is the output order.
            for (int index : indexes) {
                if (index < 0 || index >= total) {
                    continue;
                }
                target.add(index);
            }
        }
        exportPages(target);
    }

    /**
     * 按照页索引导出 PDF。
     * <p>该方法实现单次导出调用的全部转换逻辑，重复调用将被忽略。</p>
     *
     * @param indexes 从 0 开始的页索引
     * @throws GeneralConvertException 转换出错时抛出
     */
    protected void exportPages(List<Integer> indexes) throws GeneralConvertException
    {
        // Only the first call does any work. Later calls log and return, even when the first call
        // failed.
        if (exported) {
            logger.warn("[{}] 已执行过导出，重复导出请求被忽略",
                    DIAGNOSTIC_TAG);
            return;
        }
        // Set before the encryption check, so a rejected document also blocks any later attempt.
        exported = true;
        // Runs outside the try below, so a rejection leaves no document behind, and an owned
        // reader is released only by close.
        requireNotEncrypted();
        try {
            document = new PDDocument();
            fontFactory = new PdfFontFactory();
            PdfTextWriter textWriter = new PdfTextWriter(fontFactory);
            PdfCommandReplayer replayer = new PdfCommandReplayer(new PdfPathFactory());
            PageRendererImpl.RenderPipeline pipeline = PageRendererImpl.create(ofdReader);
            fontRegistry = pipeline.registry();
            // 规则文本走 lookupByResourceName 取字体，必须把字体注册表接到 replayer
            replayer.usePatternText(textWriter, fontRegistry);
            // Reset here and filled only after every page is rendered, so a failure leaves it at
            // 0.
            fontSubstitutionCount = 0;
            for (Integer index : indexes) {
                // Null entries in the list are skipped.
                if (index == null) {
                    continue;
                }
                renderPage(pipeline, replayer, textWriter, index);
            }
            // Counted once, over all fonts the registry holds after the last page.
            fontSubstitutionCount = countSubstitutedFonts(fontRegistry);
        } catch (IOException e) {
            // Releasing sets the document to null, so a later close writes nothing. An owned
            // reader is closed as well.
            closeQuietly();
            throw new GeneralConvertException("PDF 导出失败：" + e.getMessage(), e);
        } catch (RuntimeException e) {
            closeQuietly();
            throw new GeneralConvertException("PDF 导出失败：" + e.getMessage(), e);
        }
    }

    /**
     * OFD 加密守卫：当工作目录中存在加密信息文件 Encryptions.xml 时拒绝转换。
     *
     * @throws GeneralConvertException OFD 文档存在加密信息文件
     */
    private void requireNotEncrypted() throws GeneralConvertException
    {
        Path workDir = ofdReader.getWorkDir();
        // Without a work directory there is nothing to probe, and conversion goes ahead.
        if (workDir == null) {
            // 无真实工作目录，无法探测加密信息文件
            return;
        }
        Path encryptions = workDir.resolve(ENCRYPTIONS_FILE);
        boolean exists;
        try {
            exists = Files.exists(encryptions);
        } catch (RuntimeException e) {
            throw new GeneralConvertException("无法判定 OFD 文档是否加密："
                    + workDir + "（" + e.getMessage() + "）");
        }
        if (!exists) {
            return;
        }
        // 加密信息文件存在但不可读时拒绝转换
        if (!Files.isReadable(encryptions)) {
            throw new GeneralConvertException("OFD 文档存在加密信息文件（Encryptions.xml）但无法读取，拒绝转换为 PDF："
                    + encryptions);
        }
        // Any Encryptions.xml that is present ends conversion. Readability only selects which
        // message is shown.
        throw new GeneralConvertException("OFD 文档受密码保护（存在 Encryptions.xml），无法转换");
    }

    /**
     * 渲染单页矢量内容并写入 PDF
     */
    private void renderPage(PageRendererImpl.RenderPipeline pipeline, PdfCommandReplayer replayer,
                            PdfTextWriter textWriter, int index) throws IOException
    {
        // 每页一个字体作用域
        pipeline.registry().newPage();

        // The reader is called with index + 1, while indexes here are 0-based. This page ID string
        // is the key that annotation and seal lookups must match.
        String pageId = ofdReader.getPageObjectId(index + 1).toString();
        Page page = ofdReader.getPage(index + 1);
        PdfPageContent content = pipeline.pageRenderer().renderPage(page, pipeline.fontSelector());

        Box box = PageRendererImpl.pageBox(page, ofdReader).toPdfBox();
        float x0 = (float) box.getX();
        float y0 = (float) box.getY();
        float width = (float) box.getWidth();
        float height = (float) box.getHeight();

        // The page is added to the document before any content is written. When drawPageSnapshot
        // runs, this page is therefore the last one, which is the page it renders.
        PDPage pdPage = new PDPage(new PDRectangle(x0, y0, width, height));
        pdPage.setCropBox(new PDRectangle(x0, y0, width, height));
        document.addPage(pdPage);

        // 注释外观并入本页内容命令
        List<Annot> annots = annotationsOf(pageId);
        if (!annots.isEmpty()) {
            PdfPageContent annotContent = pipeline.pageRenderer()
                    .renderAnnotations(page, annots, pipeline.fontSelector());
            // Annotation commands are appended after the page's own commands, so they are drawn on
            // top.
            content.addAll(annotContent.getCommands());
            // Carry over a missing-image flag from the annotations so the fallback below sees it
            // too.
            if (annotContent.isImageResourceMissing()) {
                content.markImageResourceMissing();
            }
        }

        // Closed before the snapshot step, which renders this page from its written content.
        try (PDPageContentStream stream = new PDPageContentStream(document, pdPage)) {
            PDResources resources = pdPage.getResources();
            // The replayer is given a resources object, and a fresh page may have none yet.
            if (resources == null) {
                resources = new PDResources();
                pdPage.setResources(resources);
            }
            replayCommands(pipeline, replayer, textWriter, stream, resources, content.getCommands(), pdPage);
            // Seals are drawn after all page and annotation content, in the same stream.
            drawSealStamps(stream, pageId, box);
        }

        // 整页安全网：内容出现图像资源缺失且存在注释外观时，
        //   追加整页 300 DPI 栅格图像。
        if (content.isImageResourceMissing() && !annots.isEmpty()) {
            // The raster is drawn over everything already on the page, seals included.
            drawPageSnapshot(pdPage, box);
        }
        // 延迟到所有页创建后再收尾（结构导出需引用全部页）
        exportedPages.add(pdPage);
        exportedPageIds.add(pageId);
    }

    /**
     * 将命令序列回放为 PDFBox 调用：图形命令经 replayer，文本命令经 textWriter 写出
     */
    private void replayCommands(PageRendererImpl.RenderPipeline pipeline, PdfCommandReplayer replayer,
                                PdfTextWriter textWriter, PDPageContentStream stream,
                                PDResources resources, List<ContentCommand> commands, PDPage page) throws IOException
    {
        TrueTypePdfFont.Registry registry = pipeline.registry();
        replayer.replay(document, stream, resources, commands, command -> {
            // Non-text commands return false. Every text command returns true, including one that
            // is skipped because its font is unregistered.
            if (!(command instanceof TextCommand)) {
                return false;
            }
            TextCommand text = (TextCommand) command;
            TrueTypePdfFont font = registry.lookupByResourceName(text.getFontRef());
            if (font == null) {
                logger.warn("[{}] 文字字体资源未登记，已跳过：{}", DIAGNOSTIC_TAG, text.getFontRef());
                return true;
            }
            textWriter.write(document, page, stream, resources, font, text);
            return true;
        });
    }

    /**
     * 取指定页的注释外观列表（惰性一次性扫描，严格按页 ID 绑定）
     *
     * @param pageId 页对象 ID
     * @return 该页注释外观（无则空表）
     */
    private List<Annot> annotationsOf(String pageId)
    {
        // Built once per exporter, on first use. Entries for the same page from several entities
        // are merged into one list.
        if (annotationsByPage == null) {
            annotationsByPage = new HashMap<>();
            try {
                for (AnnotionEntity entity : ofdReader.getAnnotationEntities()) {
                    if (entity == null || entity.getPageId() == null || entity.getAnnots() == null) {
                        continue;
                    }
                    List<Annot> list = annotationsByPage.get(entity.getPageId());
                    if (list == null) {
                        list = new ArrayList<>();
                        annotationsByPage.put(entity.getPageId(), list);
                    }
                    list.addAll(entity.getAnnots());
                }
            } catch (RuntimeException e) {
                // 注释读取失败不影响正文/签章转换，降级为不绘制注释
                logger.warn("[{}] 注释读取失败，本页不绘制注释外观：{}",
                        DIAGNOSTIC_TAG, e.getMessage());
            }
        }
        // After a read failure, the map keeps what was collected before the failure and is never
        // rebuilt.
        List<Annot> annots = annotationsByPage.get(pageId);
        return annots == null ? Collections.emptyList() : annots;
    }

    /**
     * 绘制页签章印章（图片）
     */
    private void drawSealStamps(PDPageContentStream stream, String pageId, Box box) throws IOException
    {
        // boundary is non-null for every stamp here, because sealStampsOf skips annotations
        // without one.
        List<SealStamp> stamps = sealStampsOf(pageId);
        for (SealStamp stamp : stamps) {
            StampAnnot annot = stamp.annot;
            // 构建签章图像
            PDImageXObject xobject;
            // Any exception while decoding skips only this seal.
            try {
                xobject = createSealXObject(stamp.entity);
            } catch (Exception e) {
                // 单枚印章图像解析失败不阻断整页导出
                logger.warn("[{}] 签章图像无法解析，已跳过：{}（{}）",
                        DIAGNOSTIC_TAG, annot.getID(), e.getMessage());
                continue;
            }
            // Null means empty bytes or an undecodable image, and the seal is skipped.
            if (xobject == null) {
                continue;
            }
            ST_Box boundary = annot.getBoundary();
            ST_Box clip = annot.getClip();
            // mm → pt
            double k = CoordSystem.CONTENT_MM_TO_PT;
            // pt → mm
            double pageHeightMm = box.getHeight() * CoordSystem.PT_TO_MM;
            // OFD（mm，左上原点）→ PDF（pt，左下原点，相对 CropBox）
            float x = (float) (boundary.getTopLeftX() * k);
            // 2.8346 is 72 / 25.4 pt per mm, and 0.35278 is its inverse. The y axis is flipped
            // here. Example: on a 297 mm page, a seal with top 20 mm and height 40 mm has its
            // bottom at 237 mm, and 237 × 2.8346 ≈ 671.8 pt.
            float y = (float) ((pageHeightMm - boundary.getTopLeftY() - boundary.getHeight()) * k);
            float w = (float) (boundary.getWidth() * k);
            float h = (float) (boundary.getHeight() * k);

            // Clip and blend state are restored after each seal, so they do not carry into the
            // next seal.
            stream.saveGraphicsState();
            // The clip is offset from the boundary's top-left corner. A missing or zero-sized clip
            // draws the whole image.
            if (clip != null && clip.getWidth() > 0 && clip.getHeight() > 0) {
                float cx = (float) ((boundary.getTopLeftX() + clip.getTopLeftX()) * k);
                float cy = (float) ((pageHeightMm - boundary.getTopLeftY() - clip.getTopLeftY() - clip.getHeight()) * k);
                stream.addRect(cx, cy, (float) (clip.getWidth() * k), (float) (clip.getHeight() * k));
                stream.clip();
            }
            // 变暗混合（DARKEN）+ 不透明，保持印章视觉效果
            PDExtendedGraphicsState blend = new PDExtendedGraphicsState();
            blend.setBlendMode(BlendMode.DARKEN);
            blend.setNonStrokingAlphaConstant(1f);
            blend.setStrokingAlphaConstant(1f);
            stream.setGraphicsStateParameters(blend);
            stream.drawImage(xobject, x, y, w, h);
            stream.restoreGraphicsState();
        }
    }

    /**
     * 构建签章图像 XObject
     */
    private PDImageXObject createSealXObject(StampAnnotEntity entity) throws IOException
    {
        byte[] bytes = entity.getImageByte();
        // Missing or empty bytes yield null, and the seal is skipped.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        String type = entity.getImgType();
        // Image type "ofd" (trimmed, case-insensitive) means the bytes hold a nested OFD, which is
        // rendered to a bitmap.
        if (type != null && "ofd".equalsIgnoreCase(type.trim())) {
            BufferedImage image = renderSealOfd(bytes);
            return image == null ? null : LosslessFactory.createFromImage(document, image);
        }
        try {
            // Any exception here, including one from an entity with no stamp annotations, falls
            // through to the ImageIO path.
            return PDImageXObject.createFromByteArray(document, bytes, "Seal" + entity.getStampAnnots().get(0).getID());
        } catch (IOException | RuntimeException e) {
            // PDFBox 无法直接识别时，经 ImageIO 解码后转无损重编码
            try (ByteArrayInputStream input = new ByteArrayInputStream(bytes)) {
                BufferedImage image = ImageIO.read(input);
                // ImageIO returns null for formats it has no reader for.
                if (image == null) {
                    return null;
                }
                return LosslessFactory.createFromImage(document, image);
            }
        }
    }

    /**
     * 嵌套 OFD 作为印章图像源：将其首页渲染为位图
     *
     * @param ofdBytes 印章内嵌 OFD 字节
     * @return 渲染位图；渲染失败返回 null
     */
    private BufferedImage renderSealOfd(byte[] ofdBytes) throws IOException
    {
        // Only the nested document's first page is rendered, at SNAPSHOT_DPI. The nested reader is
        // closed on return.
        try (OFDReader sealReader = new OFDReader(new ByteArrayInputStream(ofdBytes))) {
            CanvasImageMaker maker = new CanvasImageMaker(sealReader, CommonUtil.dpiToPpm(SNAPSHOT_DPI));
            try {
                return maker.makePage(0);
            } catch (RuntimeException e) {
                logger.warn("[{}] 嵌套 OFD 印章渲染失败：{}", DIAGNOSTIC_TAG, e.getMessage());
                return null;
            }
        }
    }

    /**
     * 整页 300 DPI 栅格安全网：渲染当前页并以追加方式覆盖绘制到本页内容流末尾
     */
    private void drawPageSnapshot(PDPage page, Box box) throws IOException
    {
        BufferedImage snapshot;
        try {
            // 正文（含图像）已写入，由 PDFRenderer 渲染当前（最后一）页
            PDFRenderer renderer = new PDFRenderer(document);
            // 目标栅格与页尺寸精确一致：避免 1 px 像素网格错位使缩放内容在空白区出现硬边界线
            snapshot = renderCeil(renderer, document.getNumberOfPages() - 1, box, SNAPSHOT_DPI);
        } catch (IOException | RuntimeException e) {
            // 栅格兜底失败时保留已写入的矢量输出，仅记录告警
            logger.warn("[{}] 整页栅格回退失败，保留矢量输出：{}", DIAGNOSTIC_TAG, e.getMessage());
            return;
        }
        // Lossless encoding keeps the raster pixels unchanged.
        PDImageXObject image = LosslessFactory.createFromImage(document, snapshot);
        // APPEND keeps the existing content. The final true resets the graphics state, so the
        // image is placed in plain page coordinates.
        try (PDPageContentStream stream = new PDPageContentStream(document, page,
                PDPageContentStream.AppendMode.APPEND, true, true)) {
            // 以页尺寸绘制：栅格像素密度 = SNAPSHOT_DPI，覆盖层像素级对齐
            stream.drawImage(image, (float) box.getX(), (float) box.getY(),
                    (float) box.getWidth(), (float) box.getHeight());
        }
    }

    /**
     * 按目标 DPI 将指定页渲染为与页尺寸精确一致的位图
     *
     * <p>为避免 {@code DPI×width_pt/72} 浮点伪影使位图与页尺寸差 1 px 导致叠加缩放后内容边缘出现硬线，
     * 统一用 {@code ceil(pt×DPI/72)} 计算目标像素（向上取整保证覆盖页面全域无空洞），
     * 若渲染尺寸与之不符则缩放到精确目标。</p>
     *
     * @param renderer  PDF 渲染器
     * @param pageIndex 0 基页索引
     * @param box       页尺寸（pt）
     * @param dpi       目标分辨率
     * @return 与 ceil(pt×dpi/72) 精确一致的位图
     */
    private static BufferedImage renderCeil(PDFRenderer renderer, int pageIndex, Box box, int dpi) throws IOException
    {
        double perPt = dpi / CoordSystem.PT_PER_INCH;
        // Example: an A4 width of 595.28 pt at 300 DPI gives 595.28 × 4.1667 ≈ 2480.3, which
        // rounds up to 2481 px. An A4 height of 841.89 pt gives 3508 px.
        int width = (int) Math.ceil(box.getWidth() * perPt);
        int height = (int) Math.ceil(box.getHeight() * perPt);
        BufferedImage rendered = renderer.renderImage(pageIndex, (float) perPt);
        // The rendered bitmap is returned as is when it already matches. Otherwise it is rescaled
        // bilinearly.
        if (rendered.getWidth() == width && rendered.getHeight() == height) {
            return rendered;
        }
        // The rescaled copy has no alpha channel.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(rendered, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    /**
     * 取指定页的签章列表（惰性一次性扫描，严格按页 ID 绑定）
     *
     * @param pageId 页对象 ID
     * @return 该页签章（无则空表）
     */
    private List<SealStamp> sealStampsOf(String pageId)
    {
        if (sealStampsByPage == null) {
            sealStampsByPage = new HashMap<>();
            try {
                for (StampAnnotEntity entity : ofdReader.getStampAnnots()) {
                    // Entities without image bytes contribute no stamps at all.
                    if (entity == null || entity.getImageByte() == null) {
                        continue;
                    }
                    for (StampAnnot annot : entity.getStampAnnots()) {
                        if (annot == null || annot.getBoundary() == null) {
                            continue;
                        }
                        // The key is the page reference's string form. A seal is drawn only when
                        // this equals the page ID string used in renderPage.
                        String ref = annot.getPageRef().toString();
                        List<SealStamp> list = sealStampsByPage.get(ref);
                        if (list == null) {
                            list = new ArrayList<>();
                            sealStampsByPage.put(ref, list);
                        }
                        list.add(new SealStamp(annot, entity));
                    }
                }
            } catch (RuntimeException e) {
                // 签章读取失败不影响正文转换，降级为不绘制印章
                logger.warn("[{}] 签章信息读取失败，本页不绘制印章：{}",
                        DIAGNOSTIC_TAG, e.getMessage());
            }
        }
        // A read failure keeps only the stamps gathered before it, and the scan is not repeated.
        List<SealStamp> stamps = sealStampsByPage.get(pageId);
        return stamps == null ? Collections.emptyList() : stamps;
    }

    /**
     * 单枚签章：注解（位置/裁剪）+ 图像宿主实体
     */
    private static final class SealStamp {
        private final StampAnnot annot;
        private final StampAnnotEntity entity;

        SealStamp(StampAnnot annot, StampAnnotEntity entity) {
            this.annot = annot;
            this.entity = entity;
        }
    }

    /**
     * 写出文档结构（大纲 + 页标签 + 已登记的文字字体 ToUnicode CMap）并将 PDFBox 文档持久化。
     *
     * @throws IOException PDF 写出异常时抛出
     */
    private void writeDocument() throws IOException
    {
        // Null when export never ran or failed. In that case nothing is written, and a file target
        // stays empty.
        if (document == null) {
            return;
        }
        // 大纲 / 页标签；仅基于最终页集
        StructureSource source = StructureSource.load(ofdReader, exportedPageIds);
        new PdfStructureWriter(document, source, exportedPages, exportedPageIds).writeAll();
        // ToUnicode CMap 在全部页渲染完成后写出，覆盖注册表已登记的全部字体
        if (fontFactory != null && fontRegistry != null) {
            // Runs after every page, so each CMap covers characters used anywhere in the document.
            fontFactory.refreshToUnicode(document, fontRegistry.getAllFonts());
        }
        // 最终持久化
        if (outputStream != null) {
            document.save(outputStream);
            // The caller's stream is flushed but not closed here.
            outputStream.flush();
        } else {
            document.save(outputPath.toFile());
        }
    }

    /**
     * 释放 PDFBox 资源（不抛出,幂等）
     */
    private void closeQuietly()
    {
        // Safe to call repeatedly, because the document is nulled after closing.
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignore) {
                // 知情忽略
            }
            document = null;
        }
        if (ownsReader) {
            try {
                ofdReader.close();
            } catch (IOException ignore) {
                // 知情忽略
            }
        }
    }

    /**
     * 返回本次导出中被替代字体兜底的字体数量。
     *
     * @return 被替代字体兜底（{@code isSubstituted=true}）的字体数，未导出时为 0
     */
    public int getFontSubstitutionCount()
    {
        // Meaningful only after export has finished.
        return fontSubstitutionCount;
    }

    /**
     * 统计注册表中被替代字体兜底的字体数量
     *
     * @param registry TrueType 字体注册表
     * @return 被替代字体数
     */
    private static int countSubstitutedFonts(TrueTypePdfFont.Registry registry)
    {
        if (registry == null) {
            return 0;
        }
        int count = 0;
        for (TrueTypePdfFont font : registry.getAllFonts()) {
            if (font != null && font.isSubstituted()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void close() throws IOException
    {
        if (closed) {
            return;
        }
        // Set before writing, so a second close does nothing even if the first one threw.
        closed = true;
        try {
            // The document is written only on close. closeQuietly runs even when writing fails.
            writeDocument();
        } finally {
            closeQuietly();
        }
    }

    private static OutputStream requireStream(OutputStream outputStream)
    {
        if (outputStream == null) {
            throw new IllegalArgumentException("导出PDF流为空");
        }
        return outputStream;
    }

    private static Path prepareFile(Path pdfFilePath) throws IOException
    {
        if (pdfFilePath == null) {
            throw new IllegalArgumentException("导出PDF路径为空");
        }
        // The absolute form gives a bare file name a parent directory.
        Path target = pdfFilePath.toAbsolutePath();
        // An existing file is left in place and overwritten on save.
        if (!Files.exists(target)) {
            Path parent = target.getParent();
            if (parent == null) {
                throw new IllegalArgumentException("导出PDF路径无效: " + pdfFilePath);
            }
            // A regular file standing where the parent directory should be is rejected before
            // createDirectories runs.
            if (Files.exists(parent) && !Files.isDirectory(parent)) {
                throw new IllegalArgumentException("已经存在同名文件: " + parent);
            }
            Files.createDirectories(parent);
            Files.createFile(target);
        }
        return target;
    }
}
