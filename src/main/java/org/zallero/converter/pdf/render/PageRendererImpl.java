package org.zallero.converter.pdf.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.font.FontSelector;
import org.zallero.converter.pdf.font.FontSelectorImpl;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.Box;
import org.zallero.converter.pdf.model.ContentCommand;
import org.zallero.converter.pdf.model.PdfPageContent;
import org.zallero.converter.pdf.model.RestoreState;
import org.zallero.converter.pdf.model.SaveState;
import org.zallero.core.annotation.pageannot.Annot;
import org.zallero.core.annotation.pageannot.Appearance;
import org.zallero.core.basicStructure.doc.CT_CommonData;
import org.zallero.core.basicStructure.doc.CT_PageArea;
import org.zallero.core.basicStructure.doc.Document;
import org.zallero.core.basicStructure.pageObj.Page;
import org.zallero.core.basicStructure.pageObj.Template;
import org.zallero.core.basicStructure.pageObj.layer.CT_Layer;
import org.zallero.core.basicStructure.pageObj.layer.PageBlockType;
import org.zallero.core.basicStructure.pageObj.layer.Type;
import org.zallero.core.basicStructure.pageObj.layer.block.CT_PageBlock;
import org.zallero.core.basicStructure.pageObj.layer.block.CompositeObject;
import org.zallero.core.basicStructure.pageObj.layer.block.ImageObject;
import org.zallero.core.basicStructure.pageObj.layer.block.PathObject;
import org.zallero.core.basicStructure.pageObj.layer.block.TextObject;
import org.zallero.core.basicStructure.res.OFDResource;
import org.zallero.core.basicStructure.res.Res;
import org.zallero.core.basicStructure.res.resources.CompositeGraphicUnits;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.compositeObj.CT_VectorG;
import org.zallero.core.compositeObj.Content;
import org.zallero.reader.OFDReader;
import org.zallero.reader.ResourceLocator;
import org.zallero.reader.model.TemplatePageEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OFD 页面渲染管线。
 *
 * <p>将一页 OFD（版式页面 {@link Page}，含其引用的页面模板 {@link Template}）
 * 转换为一份 PDF 页内容流容器 {@link PdfPageContent}：</p>
 *
 * <pre>{@code
 * Page (OFD)
 *   ├─ Template[]           ─┐  顺序：背景层 → 正文层 → 前景层
 *   ├─ Content.Layer[]       ├─→ 每个图元交给 PathRenderer / TextRenderer /
 *   └─ PageBlock（递归）     ─┘   ImageRenderer 输出 ContentCommand
 * }</pre>
 *
 * <h3>渲染顺序</h3>
 * <p>按固定顺序渲染：
 * <strong>背景（{@link Type#Background}）→ 正文（{@link Type#Body}）→
 * 前景（{@link Type#Foreground}）</strong>，每一段内先渲染模板页、再渲染图层，
 * 各自保持声明顺序。未声明层级的模板与图层归入正文层。</p>
 *
 * <h3>设计约束</h3>
 * <ul>
 *   <li>单个图元异常仅记录警告并跳过，不中断整页；整页异常时输出空白页。</li>
 *   <li>组合图形与 PageBlock 为递归展开，过深嵌套截断以防栈溢出。</li>
 * </ul>
 */
public final class PageRendererImpl implements PageRenderer {
    private static final Logger logger = LoggerFactory.getLogger(PageRendererImpl.class);

    /** PageBlock 递归深度保护，防止恶意嵌套导致栈溢出。 */
    public static final int MAX_BLOCK_DEPTH = 32;
    /** OFD 读取器，用于解析页面模板 CT_Page 与 CompositeGraphicUnits 组合图形 Content。 */
    private final OFDReader reader;

    /** 路径渲染器。 */
    private final PathRenderer pathRenderer;

    /** 文字渲染器（可为 {@code null}）。 */
    private final TextRenderer textRenderer;

    /** 图像渲染器。 */
    private final ImageRenderer imageRenderer;

    /**
     * 页面尺寸描述：页面物理盒在 OFD 毫米坐标系中的位置与尺寸。
     */
    public static final class PageBox {
        /** 页面物理盒左上角 X（毫米）。 */
        private final double x0;
        /** 页面物理盒左上角 Y（毫米）。 */
        private final double y0;
        /** 页面物理盒宽（毫米）。 */
        private final double width;
        /** 页面物理盒高（毫米）。 */
        private final double height;

        /**
         * @param x0     物理盒左上角 X（毫米）
         * @param y0     物理盒左上角 Y（毫米）
         * @param width  物理盒宽（毫米）
         * @param height 物理盒高（毫米）
         */
        public PageBox(double x0, double y0, double width, double height) {
            // No validation happens here; pageBox only builds instances from boxes with positive
            // width and height, from the A4 fallback, or (for templates) from the current
            // context's geometry.
            this.x0 = x0;
            this.y0 = y0;
            this.width = width;
            this.height = height;
        }

        public double getX0() {
            return x0;
        }

        public double getY0() {
            return y0;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        /**
         * 转换为 PDF 点制单位的 {@link Box}，供 {@link PdfPageContent} 使用。
         *
         * @return PDF 页面盒（pt）
         */
        public Box toPdfBox() {
            // renderPage and renderAnnotations take the width and height of this box as the size
            // of the PdfPageContent they create.
            return CoordSystem.pageBoxToPt(x0, y0, width, height);
        }

        @Override
        public String toString() {
            return "PageBox[" + x0 + ", " + y0 + ", " + width + " x " + height + "mm]";
        }
    }

    /**
     * 已报告过警告的 key 集合，避免同一问题在整文档中反复刷屏。
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    /** 图形状态解析器：把绘制参数解析为 {@link EffectiveDrawParam}。 */
    private final GraphicsStateResolver stateResolver;

    /**
     * @param reader        OFD 读取器（用于解析页面模板、组合图形）
     * @param pathRenderer  路径渲染器
     * @param textRenderer  文字渲染器
     * @param imageRenderer 图像渲染器
     */
    public PageRendererImpl(OFDReader reader, PathRenderer pathRenderer, TextRenderer textRenderer,
                            ImageRenderer imageRenderer) {
        // Passing a null resolver means renderLayer never resolves layer DrawParam references, so
        // elements get no layer-level inherited parameters.
        this(reader, pathRenderer, textRenderer, imageRenderer, null);
    }

    /**
     * @param reader        OFD 读取器
     * @param pathRenderer  路径渲染器
     * @param textRenderer  文字渲染器
     * @param imageRenderer 图像渲染器
     * @param stateResolver 图形状态解析器（用于解析图层绘制参数，可为 {@code null}）
     */
    public PageRendererImpl(OFDReader reader, PathRenderer pathRenderer, TextRenderer textRenderer,
                            ImageRenderer imageRenderer, GraphicsStateResolver stateResolver) {
        // The text renderer and reader may be null: TextObjects are then skipped with a warning,
        // and templates or composites are skipped. Path and image renderers are called without a
        // null check in renderUnit, so they are required.
        if (pathRenderer == null || imageRenderer == null) {
            throw new IllegalArgumentException("路径渲染器与图像渲染器不能为空");
        }
        this.stateResolver = stateResolver;
        this.reader = reader;
        this.pathRenderer = pathRenderer;
        this.textRenderer = textRenderer;
        this.imageRenderer = imageRenderer;
    }

    /**
     * 组装结果：持有页面渲染器与配套服务（{@link FontSelectorImpl}、
     * {@link TrueTypePdfFont.Registry}）。
     */
    public static final class RenderPipeline {
        /**
         * Holds the three objects that create builds together. The constructor is package-private,
         * so instances come from create.
         */
        private final PageRendererImpl pageRenderer;
        private final FontSelectorImpl fontSelector;
        private final TrueTypePdfFont.Registry registry;

        RenderPipeline(PageRendererImpl pageRenderer, FontSelectorImpl fontSelector,
                       TrueTypePdfFont.Registry registry) {
            this.pageRenderer = pageRenderer;
            this.fontSelector = fontSelector;
            this.registry = registry;
        }

        /** @return 已就绪的页面渲染器 */
        public PageRendererImpl pageRenderer() {
            return pageRenderer;
        }

        /** @return 已就绪的字体选择器 */
        public FontSelectorImpl fontSelector() {
            return fontSelector;
        }

        /** @return 字体注册表 */
        public TrueTypePdfFont.Registry registry() {
            return registry;
        }
    }

    /**
     * 组装默认渲染器，返回可直接使用的页面渲染器与配套服务。
     *
     * <p>提供：{@link GraphicsStateResolver} + {@link PathRenderer} + {@link TextRendererImpl}
     * + {@link ImageRendererImpl} + {@link FontSelectorImpl}。</p>
     *
     * @param reader OFD 读取器
     * @return 渲染管线（含新建的字体注册表）
     */
    public static RenderPipeline create(OFDReader reader) {
        // A fresh registry is made on every call; a caller that wants to reuse one across
        // pipelines passes it to the two-argument overload.
        return create(reader, new TrueTypePdfFont.Registry());
    }

    /**
     * 同 {@link #create(OFDReader)}，但使用调用方传入的字体注册表。
     *
     * @param reader   OFD 读取器，可为 {@code null}（无读取器时只能渲染不依赖外部资源的图元）
     * @param registry 字体注册表（为 {@code null} 时内部新建）
     * @return 渲染管线
     */
    public static RenderPipeline create(OFDReader reader, TrueTypePdfFont.Registry registry) {
        // A null registry is replaced rather than rejected, so the pipeline always has a registry
        // to return.
        if (registry == null) {
            registry = new TrueTypePdfFont.Registry();
        }
        // Both lookups are lambdas that read reader.getResMgt() on every call, not once at
        // creation. With a null reader or a null resource manager, every id resolves to null.
        GraphicsStateResolver.DrawParamLookup drawParamLookup = id ->
                reader == null || reader.getResMgt() == null ? null : reader.getResMgt().getDrawParam(id);
        ColorResolver.ColorSpaceLookup colorSpaceLookup = id ->
                reader == null || reader.getResMgt() == null ? null : reader.getResMgt().getColorSpace(id);
        // Without a reader, the image source answers null for every resource id.
        ImageSource imageSource = reader == null ? (resourceId -> null) : new ImageResourceLoader(reader);
        // This one resolver instance is shared by the path renderer, the text renderer and the
        // page renderer, so layer-level and element-level draw parameters are resolved by the same
        // object.
        GraphicsStateResolver stateResolver = new GraphicsStateResolver(drawParamLookup);
        PathRenderer pathRenderer = new PathRenderer(stateResolver, colorSpaceLookup);
        ColorResolver colorResolver = new ColorResolver(colorSpaceLookup::getColorSpace);
        TextRendererImpl textRenderer = new TextRendererImpl(colorResolver, stateResolver, colorSpaceLookup);
        ImageRendererImpl imageRenderer = new ImageRendererImpl(imageSource, pathRenderer);
        // Without a reader, the font selector gets no resource locator and no font resolver. With
        // a reader, font ids are resolved through the resource manager, and its presence is
        // checked on each lookup.
        FontSelectorImpl fontSelector = reader == null
                ? new FontSelectorImpl(null, registry)
                : new FontSelectorImpl(reader.getResourceLocator(), registry)
                .fontResolver(id -> reader.getResMgt() == null ? null : reader.getResMgt().getFont(id));
        // The path renderer and the page renderer need each other. The page renderer is therefore
        // built first, and the next line closes the cycle by handing the path renderer a callback
        // into renderCellContent.
        PageRendererImpl pageRenderer = new PageRendererImpl(reader, pathRenderer, textRenderer, imageRenderer, stateResolver);
        pathRenderer.usePatternCellRenderer((content, cellContext) -> pageRenderer.renderCellContent(content, cellContext));
        return new RenderPipeline(pageRenderer, fontSelector, registry);
    }


    /**
     * @return 渲染器名称（用于日志/诊断）
     */
    @Override
    public String getName() {
        return "PageRenderer";
    }

    /**
     * 将一页的注释外观渲染为 PDF 页内容容器。
     *
     * @param page         OFD 版式页面对象（用于确定页面尺寸）
     * @param annots       页面注释列表
     * @param fontSelector 字体选择器（文字渲染回调使用）
     * @return PDF 页内容容器（始终非 {@code null}）
     */
    public PdfPageContent renderAnnotations(Page page, List<Annot> annots, FontSelector fontSelector) {
        // 计算页面尺寸
        PageBox pageBox = pageBox(page, reader);
        // The media size is computed before the empty check, so even an empty result carries the
        // page's dimensions.
        Box media = pageBox.toPdfBox();
        PdfPageContent content = new PdfPageContent(media.getWidth(), media.getHeight());
        // A null or empty annotation list returns a container of page size with no commands.
        if (annots == null || annots.isEmpty()) {
            return content;
        }
        RenderContext context = RenderContexts.createAppearance(
                pageBox.getX0(), pageBox.getY0(), pageBox.getWidth(), pageBox.getHeight(), content, fontSelector);
        for (Annot annot : annots) {
            renderAppearance(annot, context);
        }
        // Any saved states left open by the annotations are popped one by one; for example, a
        // depth of 2 leads to two restoreState calls. The warning key is constant, so it is logged
        // only the first time in this renderer's lifetime.
        if (!content.isBalanced()) {
            // 防御：保持外部状态栈平衡，避免下游页面受影响。
            warnOnce("annot-unbalanced", "注释外观渲染后 q/Q 不成对，已强制恢复：深度="
                    + content.stateDepth());
            while (content.stateDepth() > 0) {
                content.restoreState();
            }
        }
        return content;
    }

    /**
     * Skips null annotations, annotations whose Visible is explicitly false (null counts as
     * visible), and annotations without an appearance. Annotations without an ID share the key
     * suffix "?", so their empty-content warnings collapse into one.
     */
    private void renderAppearance(Annot annot, RenderContext context) {
        if (annot == null) {
            return;
        }
        if (Boolean.FALSE.equals(annot.getVisible())) {
            return;
        }
        String id = annot.getID() == null ? "?" : annot.getID().toString();
        // If one block throws, the remaining blocks of this annotation are skipped, but commands
        // already appended by earlier blocks stay in the page content.
        try {
            Appearance appearance = annot.getAppearance();
            if (appearance == null) {
                return;
            }
            List<PageBlockType> blocks = appearance.getPageBlocks();
            if (blocks == null || blocks.isEmpty()) {
                warnOnce("annot-empty-" + id, "注释外观内容为空，已跳过绘制：ID=" + id);
                return;
            }
            ST_Box boundary = appearance.getBoundary();
            // A missing boundary or a missing corner coordinate counts as 0, and a translated
            // context is created only for a non-zero offset. For example, a top-left of (20, 30)
            // gives translate(20, 30), while (0, 0) reuses the shared context.
            double x = boundary != null && boundary.getTopLeftX() != null ? boundary.getTopLeftX() : 0D;
            double y = boundary != null && boundary.getTopLeftY() != null ? boundary.getTopLeftY() : 0D;
            RenderContext appearanceContext = context;
            if (x != 0D || y != 0D) {
                // OFD 外观内容使用外观盒局部坐标；转换进 PDF 页面时按 Boundary TopLeft 平移。
                appearanceContext = context.withCtm(org.zallero.converter.pdf.model.AffineMatrix.translate(x, y));
            }
            // Each block enters renderUnit at depth 0 and is appended straight to the page
            // content, with no q/Q pair of its own, unlike layers and composites.
            for (PageBlockType block : blocks) {
                context.getPageContent().addAll(renderUnit(block, appearanceContext, 0));
            }
        } catch (RuntimeException e) {
            // 注释外观渲染失败不影响正文，记录警告并跳过。
            warnOnce("annot-error-" + id, "注释外观绘制失败，已跳过：ID=" + id
                    + "，原因：" + e.getMessage());
        }
    }

    /**
     * 解析页面几何。
     *
     * <p>页面物理尺寸（{@link Page#getArea()}，含回退）解不出时按 A4 竖向兜底。</p>
     *
     * @param page 目标页面
     * @return 页面盒（始终非 {@code null}）
     */
    public static PageBox pageBox(Page page) {
        // Passes no reader, so an unusable page area goes straight to the A4 fallback without
        // consulting the document's CommonData.
        return pageBox(page, null);
    }

    /**
     * 解析页面几何；页面自身区域取不到时退读文档级
     * {@link CT_CommonData#getPageArea()}，仍取不到则按 A4 竖向兜底。
     *
     * @param page   目标页面
     * @param reader 可选的 OFD 读取器，用于读取文档级 CommonData 页面区域
     * @return 页面盒（始终非 {@code null}）
     */
    public static PageBox pageBox(Page page, OFDReader reader) {
        // A null page yields a null area, which falls through to the document-level area (if a
        // reader is given) and then to A4.
        CT_PageArea area = page == null ? null : page.getArea();
        ST_Box box = physicalBoxOf(area);
        // The document fallback is tried only when the page area is unusable and a reader exists.
        // Any read failure is logged, and processing continues to the A4 default.
        if (box == null && reader != null) {
            try {
                Document document = reader.cdDefaultDoc();
                CT_CommonData common = document == null ? null : document.getCommonData();
                box = physicalBoxOf(common == null ? null : common.getPageArea());
            } catch (IOException | DocumentException | RuntimeException e) {
                // 读取兜底失败不影响后续默认页面盒，转换链路仍保证产出页面。
                logger.warn("[{}] 读取文档级页面区域失败，按 A4 处理：{}", "OFD2PDF",
                        e.getMessage());
            }
        }
        // A4 portrait at origin: 210 x 297 mm.
        if (box == null) {
            return new PageBox(0D, 0D, 210D, 297D);
        }
        // Null top-left coordinates become 0. Width and height need no null check here because
        // physicalBoxOf only returns boxes with both present and positive.
        double x0 = box.getTopLeftX() == null ? 0D : box.getTopLeftX();
        double y0 = box.getTopLeftY() == null ? 0D : box.getTopLeftY();
        return new PageBox(x0, y0, box.getWidth(), box.getHeight());
    }

    /**
     * 取页面区域的纸张盒：{@code PhysicalBox}，缺失时用 {@code ApplicationBox} 兜底。
     * 取不全或尺寸非正返回 {@code null}，由调用方继续兜底。
     */
    private static ST_Box physicalBoxOf(CT_PageArea area) {
        // ApplicationBox is used only when PhysicalBox is absent, not when it is invalid. For
        // example, a PhysicalBox of width 0 with a valid ApplicationBox still returns null,
        // sending the caller to the next fallback.
        if (area == null) {
            return null;
        }
        ST_Box box = area.getPhysicalBox();
        if (box == null) {
            box = area.getApplicationBox();
        }
        if (box == null
                || box.getWidth() == null || box.getHeight() == null
                || box.getWidth() <= 0D || box.getHeight() <= 0D) {
            return null;
        }
        return box;
    }

    /**
     * 页面主渲染管线。
     *
     * @param page         OFD 版式页面对象
     * @param fontSelector 字体选择器（可为 {@code null}）
     * @return PDF 页内容容器（始终非 {@code null}）
     */
    public PdfPageContent renderPage(Page page, FontSelector fontSelector) {
        // 计算页面尺寸
        PageBox pageBox = pageBox(page, reader);
        // The media size is computed before the null check, so a blank page for a null page still
        // has the document-area size or the A4 size.
        Box media = pageBox.toPdfBox();
        PdfPageContent content = new PdfPageContent(media.getWidth(), media.getHeight());
        // Logged through warnOnce, so repeated null pages warn only once.
        if (page == null) {
            warnOnce("page-null", "页面对象为空，输出空白页");
            return content;
        }
        try {
            RenderContext base = RenderContexts.create(
                    pageBox.getX0(), pageBox.getY0(), pageBox.getWidth(), pageBox.getHeight(),
                    content, fontSelector);
            // Starts the page at nesting depth 0; templates and nested blocks add to it from here.
            renderPageOrder(page, base, 0);
        } catch (RuntimeException e) {
            // 页面级渲染失败：隔离为空白页，不中断整篇。
            logger.warn("[{}] 页面渲染失败，已输出空白页：{}", "OFD2PDF", e.getMessage(), e);
            // The partially filled container is discarded and a fresh empty one of the same size
            // is returned. Unlike element failures, this is logged on every occurrence and
            // includes the stack trace.
            return new PdfPageContent(media.getWidth(), media.getHeight());
        }
        // Same balancing step as in renderAnnotations: open saved states are popped until the
        // depth reaches 0.
        if (!content.isBalanced()) {
            // 防御：保持外部状态栈平衡，避免下游页面受影响。
            warnOnce("page-unbalanced", "页面渲染后 q/Q 不成对，已强制恢复：深度="
                    + content.stateDepth());
            while (content.stateDepth() > 0) {
                content.restoreState();
            }
        }
        return content;
    }

    /**
     * 按 Background → Body → Foreground 的顺序渲染模板页与版式页。
     *
     * <p>模板与版式图层按 ZOrder / Type 进入同一层级，未声明时视为 Body；
     * 同层内先渲染模板、再渲染图层，各自保持声明顺序。</p>
     *
     * @param page    OFD 版式页面
     * @param context 页面基础上下文
     * @param depth   当前嵌套深度
     */
    private void renderPageOrder(Page page, RenderContext context, int depth) {
        // Null template or layer lists are treated as empty, so a page with neither yields no
        // commands.
        List<Template> templates = page.getTemplates() == null ? Collections.emptyList() : page.getTemplates();
        List<CT_Layer> layers = page.getContent() == null || page.getContent().getLayers() == null
                ? Collections.emptyList() : page.getContent().getLayers();
        // Both lists are scanned once per pass, and an item is rendered in the pass matching its
        // ZOrder or Type, with null meaning Body. For example, templates A (Foreground) and B (no
        // ZOrder) with layer L (Background) render in the order L, B, A.
        for (Type order : new Type[]{Type.Background, Type.Body, Type.Foreground}) {
            for (Template template : templates) {
                Type zOrder = template.getZOrder() == null ? Type.Body : template.getZOrder();
                if (zOrder == order) {
                    renderTemplate(template, context, depth);
                }
            }
            for (CT_Layer layer : layers) {
                Type type = layer.getType() == null ? Type.Body : layer.getType();
                if (type == order) {
                    renderLayer(layer, context, depth);
                }
            }
        }
    }

    /**
     * 渲染单个页面模板（{@link Template} → CT_Page）。模板页有自身页面区域时按其区域
     * 建立上下文，否则沿用当前页面区域；当前 CTM 继续生效。
     *
     * @param template 模板引用
     * @param context  渲染上下文
     * @param depth    当前嵌套深度
     */
    private void renderTemplate(Template template, RenderContext context, int depth) {
        // Templates recurse through renderPageOrder with depth + 1. A template chain that refers
        // back to itself is rendered at depths 0 through 32 and then stopped here.
        if (depth > MAX_BLOCK_DEPTH) {
            warnOnce("template-depth", "模板页嵌套深度超过 " + MAX_BLOCK_DEPTH + "，已截断");
            return;
        }
        if (reader == null) {
            warnOnce("template-no-reader", "未配置 OFD 读取器，模板页无法加载，已跳过");
            return;
        }
        // A reference whose id cannot be extracted is skipped with a single shared warning.
        String id = GraphicsStateResolver.idOf(template.getTemplateID());
        if (id == null) {
            warnOnce("template-no-id", "模板引用缺少 TemplateID，已跳过");
            return;
        }
        // An exception thrown partway through a template leaves the commands it already appended
        // in the page content; only the rest of that template is skipped.
        try {
            // A missing template entity or a missing template page warns once per template id.
            TemplatePageEntity entity = reader.getTemplate(id);
            if (entity == null || entity.getPage() == null) {
                warnOnce("template-missing-" + id, "模板页不存在，已跳过：ID=" + id);
                return;
            }
            // If the template page has no usable area of its own, the current context's page
            // geometry is reused. Otherwise pageBox is called, and because physicalBoxOf already
            // succeeded, it uses the template's own area without reaching the document or A4
            // fallback.
            PageBox templateBox = entity.getPage().getArea() == null
                    || physicalBoxOf(entity.getPage().getArea()) == null
                    ? new PageBox(context.getPageX0Mm(), context.getPageY0Mm(),
                    context.getPageWidthMm(), context.getPageHeightMm())
                    : pageBox(entity.getPage(), reader);
            // The new context writes to the same page content and uses the same font selector, and
            // it carries over the caller's current CTM, so templates follow any enclosing
            // transform.
            RenderContext templateContext = RenderContexts.create(templateBox.getX0(), templateBox.getY0(),
                    templateBox.getWidth(), templateBox.getHeight(),
                    context.getPageContent(), context.getFontSelector())
                    .withCtm(context.getCurrentCtm());
            // Recursing with depth + 1 lets the depth guard in renderTemplate and renderBlock
            // bound template nesting.
            renderPageOrder(entity.getPage(), templateContext, depth + 1);
        } catch (RuntimeException e) {
            warnOnce("template-error-" + id, "模板页渲染失败，已跳过：ID=" + id
                    + "，原因：" + e.getMessage());
        }
    }

    /**
     * 渲染单个版式图层（{@link CT_Layer}），放入独立的 q/Q 隔离段。
     * 图层声明了绘制参数时，先解析并作为其下图元的继承参数。
     *
     * @param layer   版式图层
     * @param context 渲染上下文
     * @param depth   当前嵌套深度
     */
    private void renderLayer(CT_Layer layer, RenderContext context, int depth) {
        // 图层级 DrawParam：解析为有效参数，供其下图元继承。
        RenderContext layerContext = context;
        // Layer DrawParam is resolved only when a state resolver was supplied. A null resolution
        // leaves the caller's context unchanged.
        ST_RefID layerRef = layer.getDrawParam();
        if (layerRef != null && stateResolver != null) {
            EffectiveDrawParam layerParam = stateResolver.resolve(layerRef);
            if (layerParam != null) {
                layerContext = context.withInheritedDrawParam(layerParam);
            }
        }
        // renderBlock expands children only when the layer is a CT_PageBlock instance; otherwise
        // it returns an empty list.
        List<ContentCommand> block = renderBlock(layer, layerContext, depth);
        // Empty layers emit nothing, not even an empty q/Q pair.
        if (block.isEmpty()) {
            return;
        }
        PdfPageContent content = context.getPageContent();
        // The save/restore pair keeps graphics-state changes made by this layer's commands from
        // carrying over into the next layer.
        content.saveState();
        content.addAll(block);
        content.restoreState();
    }

    /**
     * 递归渲染 OFD 图元容器（{@link CT_PageBlock}），按子图元声明顺序渲染，
     * 后渲染的覆盖前者。
     *
     * @param block   版式图元容器
     * @param context 渲染上下文
     * @param depth   当前嵌套深度
     * @return 图元命令序列
     */
    private List<ContentCommand> renderBlock(PageBlockType block, RenderContext context, int depth) {
        // Beyond the depth limit, the whole subtree is dropped, and the warning key is shared by
        // all such cases.
        if (depth > MAX_BLOCK_DEPTH) {
            warnOnce("block-depth", "PageBlock 嵌套深度超过 " + MAX_BLOCK_DEPTH + "，已截断");
            return Collections.emptyList();
        }
        // Only CT_PageBlock instances have children here; any other input returns an empty list.
        List<PageBlockType> children = block instanceof CT_PageBlock
                ? ((CT_PageBlock) block).getPageBlocks() : null;
        if (children == null || children.isEmpty()) {
            return Collections.emptyList();
        }
        // Two commands per child is only a capacity hint; renderers may return any number.
        List<ContentCommand> out = new ArrayList<>(children.size() * 2);
        for (PageBlockType child : children) {
            // Children stay at the same depth. Only a nested CT_PageBlock or a composite increases
            // it, inside renderUnit or renderComposite.
            out.addAll(renderUnit(child, context, depth));
        }
        return out;
    }

    /**
     * 渲染 Pattern 单元格内容图元，供路径渲染层把 Pattern 单元格并入目标内容流。
     */
    List<ContentCommand> renderCellContent(Object content, RenderContext context) {
        // Only CT_PageBlock content with a non-null context is rendered. Depth restarts at 0 for
        // each pattern cell, so nesting counts do not carry through from the page that uses the
        // pattern.
        if (content instanceof CT_PageBlock && context != null) {
            return renderUnit((PageBlockType) content, context, 0);
        }
        return Collections.emptyList();
    }

    /**
     * 按图元类型分发到对应渲染器。
     *
     * @param unit    版式图元（{@link PathObject} / {@link TextObject} /
     *                {@link ImageObject} / {@link CompositeObject} 或嵌套
     *                {@link CT_PageBlock}）
     * @param context 渲染上下文
     * @param depth   当前嵌套深度
     * @return 图元命令序列
     */
    private List<ContentCommand> renderUnit(PageBlockType unit, RenderContext context, int depth) {
        try {
            // Dispatch goes by runtime type, and the first matching instanceof branch wins.
            if (unit instanceof TextObject) {
                if (textRenderer == null) {
                    warnOnce("text-no-renderer", "未配置文字渲染器，文字图元已跳过");
                    return Collections.emptyList();
                }
                return textRenderer.render(unit, context);
            }
            if (unit instanceof PathObject) {
                return pathRenderer.render(unit, context);
            }
            if (unit instanceof ImageObject) {
                return imageRenderer.render(unit, context);
            }
            if (unit instanceof CompositeObject) {
                return renderComposite((CompositeObject) unit, context, depth);
            }
            // Nested blocks add one level here, while composites pass the depth unchanged to
            // renderComposite, which adds one when it expands their content.
            if (unit instanceof CT_PageBlock) {
                return renderBlock(unit, context, depth + 1);
            }
            // Unsupported types warn once per simple class name.
            warnOnce("unit-unsupported-" + unit.getClass().getSimpleName(),
                    "暂不支持的图元类型，已跳过：" + unit.getClass().getSimpleName());
            return Collections.emptyList();
        } catch (RuntimeException e) {
            // 单个图元渲染失败：记录警告并跳过，不影响整页。
            warnOnce("unit-error-" + unit.getClass().getSimpleName(),
                    "图元渲染失败，已跳过：" + unit.getClass().getSimpleName()
                            + "，原因：" + e.getMessage());
            return Collections.emptyList();
        }
    }

    // ------------------------------------------------------------------
    // 组合图形（CompositeObject -> CT_VectorG Content -> 递归）
    // ------------------------------------------------------------------

    /**
     * 渲染组合图形（{@link CompositeObject}）：把引用的矢量图形 Content
     * 渲染进调用方的内容流。
     *
     * @param composite 组合图形引用
     * @param context   渲染上下文
     * @param depth     当前嵌套深度
     * @return 包裹在独立 q/Q 内的图元命令序列
     */
    private List<ContentCommand> renderComposite(CompositeObject composite, RenderContext context, int depth) {
        // Composites need the reader to find the referenced vector graphic, so without one every
        // composite is skipped.
        if (reader == null) {
            warnOnce("composite-no-reader", "未配置 OFD 读取器，组合对象无法解析，已跳过");
            return Collections.emptyList();
        }
        ST_RefID ref = composite.getResourceID();
        if (ref == null) {
            warnOnce("composite-no-resource", "组合对象缺少资源引用，已跳过");
            return Collections.emptyList();
        }
        String id = GraphicsStateResolver.idOf(ref);
        // A null id makes loadVectorG return null, which is reported below as a missing graphic.
        CT_VectorG vectorG = loadVectorG(id);
        if (vectorG == null) {
            warnOnce("composite-missing-" + id, "组合对象引用的矢量图像不存在，已跳过：ID=" + id);
            return Collections.emptyList();
        }
        Content content = vectorG.getContent();
        if (content == null || content.getPageBlocks() == null || content.getPageBlocks().isEmpty()) {
            warnOnce("composite-empty-" + id, "组合对象内容为空，已跳过：ID=" + id);
            return Collections.emptyList();
        }
        // 组合对象：元素级 CTM 作用于当前 CTM 之前。
        AffineMatrix ctm = ImageGeometry.elementCtm(composite.getCTM());
        // CTM 作用于 Boundary 坐标空间，其原点为 Boundary 左上角
        ST_Box boundary = composite.getBoundary();
        if (boundary != null) {
            ctm = ctm.multiply(AffineMatrix.translate(boundary.getTopLeftX(), boundary.getTopLeftY()));
        }
        RenderContext inner = context.withCtm(ctm.multiply(context.getCurrentCtm()));
        List<ContentCommand> commands = new ArrayList<>();
        // The vector graphic's Content goes through renderBlock at depth + 1, so composites that
        // nest other composites are bounded by the same depth limit.
        commands.addAll(renderBlock(content, inner, depth + 1));
        // The SaveState and RestoreState pair isolates state changes inside the composite. It is
        // added even when the content renders to nothing, so an empty composite still yields a q/Q
        // pair.
        List<ContentCommand> wrapped = new ArrayList<>(commands.size() + 2);
        wrapped.add(SaveState.INSTANCE);
        wrapped.addAll(commands);
        wrapped.add(RestoreState.INSTANCE);
        return wrapped;
    }

    /**
     * 读取矢量组合图形（CT_VectorG）资源。
     *
     * <p>优先经 {@link OFDReader} 的
     * 资源管理器查询；未命中时兜底扫描 {@code Res.xml} 的
     * {@code CompositeGraphicUnits}。找不到或读取出错时返回 {@code null}。</p>
     *
     * @param id 矢量组合图形资源 ID
     * @return 矢量图像对象，找不到返回 {@code null}
     */
    private CT_VectorG loadVectorG(String id) {
        // A null id short-circuits both the resource manager lookup and the file scan.
        if (id == null) {
            return null;
        }
        try {
            // The scan below runs when the resource manager is absent, returns null, or throws; a
            // thrown error is logged only at debug level.
            if (reader.getResMgt() != null) {
                CT_VectorG unit = reader.getResMgt().getCompositeGraphicUnit(id);
                if (unit != null) {
                    return unit;
                }
            }
        } catch (RuntimeException e) {
            // 资源管理器查询失败时由下方兜底扫描处理，此处仅留痕。
            logger.debug("[{}] 资源管理器组合图形查询失败：{}", "OFD2PDF", e.getMessage());
        }
        return loadVectorGFromResources(id);
    }

    /**
     * 兜底：遍历文档公共/文档级资源文件，匹配 {@code CompositeGraphicUnits}。
     *
     * @param id 矢量组合图形资源 ID
     * @return 矢量图像，找不到返回 {@code null}
     */
    private CT_VectorG loadVectorGFromResources(String id) {
        // restore runs in the finally block, so the locator state saved here is put back on every
        // exit: a match, no match, or an exception.
        ResourceLocator locator = reader.getResourceLocator();
        locator.save();
        try {
            Document document = reader.cdDefaultDoc();
            if (document == null || document.getCommonData() == null) {
                return null;
            }
            // Resource locations are resolved relative to the root of the first DocBody.
            ST_Loc docRoot = reader.getOFDDir().getOfd().getDocBody(0).getDocRoot();
            List<ST_Loc> resLocs = new ArrayList<>();
            // Public resource files are searched before document-level ones, and the first ID
            // match in that order is returned, so a duplicate ID in a document resource is never
            // reached.
            resLocs.addAll(document.getCommonData().getPublicResList());
            resLocs.addAll(document.getCommonData().getDocumentResList());
            for (ST_Loc loc : resLocs) {
                if (loc == null) {
                    continue;
                }
                // Each location is loaded as a Res. Files that load as null or have no resources
                // are skipped rather than ending the search.
                Res res = locator.get(docRoot.cat(loc).getLoc(), Res::new);
                if (res == null || res.getResources() == null) {
                    continue;
                }
                for (OFDResource resource : res.getResources()) {
                    if (!(resource instanceof CompositeGraphicUnits)) {
                        continue;
                    }
                    for (CT_VectorG unit : ((CompositeGraphicUnits) resource).getCompositeGraphicUnits()) {
                        // Matching compares the requested id with the string form of each unit's
                        // ID; units without an ID are ignored.
                        if (unit != null && unit.getID() != null && id.equals(unit.getID().toString())) {
                            return unit;
                        }
                    }
                }
            }
            return null;
        } catch (IOException | DocumentException | RuntimeException e) {
            // Read errors return null at debug level; the caller then issues its own warning that
            // the graphic is missing.
            logger.debug("[{}] 组合图形资源读取失败：{}", "OFD2PDF", e.getMessage());
            return null;
        } finally {
            locator.restore();
        }
    }

    // ------------------------------------------------------------------
    // 小工具
    // ------------------------------------------------------------------

    /**
     * 解析元素级 CTM，委托给 {@link ImageGeometry#elementCtm(ST_Array)}。
     *
     * @param ctm 元素级 CTM（如 {@code "1 0 0 1 x y"}）
     * @return 解析后的仿射矩阵
     */
    public static AffineMatrix elementCtm(ST_Array ctm) {
        // Public static entry that delegates to ImageGeometry, the same parsing renderComposite
        // uses for element CTMs.
        return ImageGeometry.elementCtm(ctm);
    }

    /**
     * 输出一次性警告（按 key 去重，避免整篇刷屏）。
     *
     * @param key     去重键（同 key 仅首次输出）
     * @param message 警告消息
     */
    private void warnOnce(String key, String message) {
        // Set.add returns true only for the first insertion, and the concurrent key set keeps this
        // one-time check valid across threads. Keys persist for the renderer's lifetime, so a
        // template id reported missing on one page is silent on later pages.
        if (reported.add(key)) {
            logger.warn("[{}] {}", "OFD2PDF", message);
        }
    }
}
