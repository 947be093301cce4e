/*
 * Turns an ImageObject into a list of PDF content commands: a save, optional alpha, an optional
 * mask image, the main image, an optional border, then a restore. render maps the image's unit
 * square to the page once, and that matrix and box are shared by the image and border commands.
 * Images come from the ImageSource and border colours from the PathRenderer; either may be null,
 * which skips images or falls back to black. Every failure path returns an empty list and logs at
 * most one warning per category for the life of the instance.
 */
package org.zallero.converter.pdf.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.font.ImageEncoding;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.Box;
import org.zallero.converter.pdf.model.ContentCommand;
import org.zallero.converter.pdf.model.DashPattern;
import org.zallero.converter.pdf.model.ImageBorderCommand;
import org.zallero.converter.pdf.model.ImageCommand;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.converter.pdf.model.RestoreState;
import org.zallero.converter.pdf.model.SaveState;
import org.zallero.converter.pdf.model.SetAlpha;
import org.zallero.core.basicStructure.pageObj.layer.block.ImageObject;
import org.zallero.core.basicType.ST_RefID;
import org.zallero.core.image.Border;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图像对象渲染器
 */
public final class ImageRendererImpl implements ImageRenderer
{
    private static final Logger logger = LoggerFactory.getLogger(ImageRendererImpl.class);

    private static final PdfColor DEFAULT_BORDER_COLOR = PdfColor.BLACK;

    /**
     * When null, load returns null for every resource, so render never emits an image.
     */
    private final ImageSource loader;

    private final PathRenderer colorResolver;

    /**
     * Warning categories already logged; the concurrent set makes add atomic, so each key logs
     * once even across threads, and later messages with the same key are dropped.
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    public ImageRendererImpl(ImageSource loader, PathRenderer colorResolver)
    {
        this.loader = loader;
        this.colorResolver = colorResolver;
    }

    /** 未配置资源时的兜底构造（图像一律跳过）。 */
    public ImageRendererImpl()
    {
        this(null, null);
    }

    @Override
    public String getName()
    {
        return "ImageRenderer";
    }

    @Override
    public List<ContentCommand> render(Object input, RenderContext context)
    {
        // Any other input type or a missing context yields no commands rather than an exception.
        if (!(input instanceof ImageObject) || context == null)
        {
            return Collections.emptyList();
        }
        ImageObject img = (ImageObject) input;
        try
        {
            if (Boolean.FALSE.equals(img.getVisible()))
            {
                return Collections.emptyList();
            }
            // Axis-aligned and rotated CTMs take separate mapping paths, but both give one matrix
            // from the unit square to page space that the image and border reuse.
            AffineMatrix toPage = ImageGeometry.isAxisAligned(img.getCTM())
                    ? ImageGeometry.unitSquareToPage(img.getCTM(), img.getBoundary(), context)
                    : ImageGeometry.rotatedUnitSquareToPage(img.getCTM(), img.getBoundary(), context);
            Box unitSquare = ImageGeometry.unitSquareBox(toPage);
            if (unitSquare == null)
            {
                warnOnce("image-boundary",
                        "图像图元缺少有效外接矩形，已跳过：" + (img.getResourceID() == null ? "无资源" : img.getResourceID()));
                return Collections.emptyList();
            }

            ST_RefID resourceId = img.getResourceID();
            if (resourceId == null)
            {
                warnOnce("image-no-resource", "图像图元缺少资源引用，已跳过：" + img.getBoundary());
                context.getPageContent().markImageResourceMissing();
                return Collections.emptyList();
            }
            String id = GraphicsStateResolver.idOf(resourceId);

            // The list is returned only once complete; every early exit returns an empty list
            // instead, so a SaveState is never emitted without its RestoreState.
            List<ContentCommand> out = new ArrayList<>(6);
            out.add(SaveState.INSTANCE);
            // 图像不透明度
            Integer alpha = img.getAlphaExplicit();
            if (alpha != null)
            {
                out.add(SetAlpha.fromOfd(alpha));
            }

            // A missing main image drops the whole image and flags the page, while a missing mask
            // only drops the mask.
            ImageResourceLoader.ImageData main = load(id);
            if (main == null)
            {
                context.getPageContent().markImageResourceMissing();
                return Collections.emptyList();
            }
            if (img.getSubstitution() != null)
            {
                warnOnce("image-substitution", "图像图元声明了替换图（Substitution），仅保留主图：" + id);
            }
            ImageResourceLoader.ImageData mask = loadMask(img.getImageMask());
            if (mask != null)
            {
                // The mask command goes before the main image and is flagged masked=true, so it is
                // already in the list when the image it applies to is drawn.
                out.add(toCommand(mask, unitSquare, true, toPage));
            }
            out.add(toCommand(main, unitSquare, false, toPage));

            ContentCommand border = borderCommand(img, context, toPage, unitSquare);
            if (border != null)
            {
                out.add(border);
            }
            out.add(RestoreState.INSTANCE);
            return out;
        }
        catch (RuntimeException e)
        {
            warnOnce("image-error", "图像图元渲染失败，已跳过：" + (img.getResourceID() == null ? "无资源" : img.getResourceID())
                    + "，原因：" + e.getMessage());
            return Collections.emptyList();
        }
    }

    static ImageCommand toCommand(ImageResourceLoader.ImageData data, Box placement, boolean masked)
    {
        // Without a matrix, the command relies only on the placement box.
        return toCommand(data, placement, masked, null);
    }

    static ImageCommand toCommand(ImageResourceLoader.ImageData data, Box placement,
                                  boolean masked, AffineMatrix placementMatrix)
    {
        // The XObject name is "Img" plus the resource ID, so two images sharing one resource get
        // the same name.
        return new ImageCommand("Img" + data.getResourceId(), data.getEncoding(),
                data.getWidth(), data.getHeight(), data.getData(), placement, masked, placementMatrix);
    }

    private ImageResourceLoader.ImageData load(String resourceId)
    {
        if (loader == null)
        {
            warnOnce("image-no-loader", "未配置图像资源加载器，图像已跳过");
            return null;
        }
        return loader.load(resourceId);
    }

    private ImageResourceLoader.ImageData loadMask(ST_RefID maskRef)
    {
        if (maskRef == null)
        {
            return null;
        }
        // The mask is loaded by the same loader as the main image; a null result falls back to
        // drawing the image without a mask.
        String maskId = GraphicsStateResolver.idOf(maskRef);
        ImageResourceLoader.ImageData mask = load(maskId);
        if (mask == null)
        {
            warnOnce("image-mask-missing", "图像蒙版资源缺失，按无蒙版绘制：ID=" + maskId);
        }
        return mask;
    }

    /** 边框：线宽 ×unitScale；圆角=min(H,V)；虚线含 DashOffset。 */
    private ContentCommand borderCommand(ImageObject img, RenderContext context,
                                         AffineMatrix toPage, Box unitSquare)
    {
        Border border = img.getBorder();
        if (border == null)
        {
            return null;
        }

        // 线宽：毫米 → 图片坐标 → 页面坐标（×unitScale），再毫米 → PDF point。
        Double explicitWidth = border.getLineWidthExplicit();
        // NaN also fails the magnitude test, so an explicit zero or NaN width suppresses the
        // border; a negative width passes here and is rejected by the check below.
        if (explicitWidth != null && !(Math.abs(explicitWidth) > 0d))
        {
            warnOnce("image-border-zero", "图像边框显式声明线宽 0，按规范不绘制边框");
            return null;
        }
        double lineWidthMm = explicitWidth != null ? explicitWidth : EffectiveDrawParam.DEFAULT_LINE_WIDTH_MM;
        if (!(lineWidthMm > 0d))
        {
            warnOnce("image-border-width", "图像边框线宽无效，已跳过边框绘制：" + lineWidthMm);
            return null;
        }
        // unitScale gives the page size of one image unit; dividing by CONTENT_MM_TO_PT turns it
        // into a factor applied after mmToPt, so width, radius, dashes and offset all scale with
        // the image.
        double scale = ImageGeometry.unitScale(toPage) / CoordSystem.CONTENT_MM_TO_PT;
        double lineWidthPt = CoordSystem.mmToPt(lineWidthMm) * scale;

        // 圆角：取 H/V 较小值作为统一近似（未声明或非正的一方忽略）。
        // H 与 V 不一致时记一次性 WARN。
        Double explicitH = explicitAttribute(border, "HorizonalCornerRadius");
        Double explicitV = explicitAttribute(border, "VerticalCornerRadius");
        double hRadius = explicitH == null ? 0d : explicitH;
        double vRadius = explicitV == null ? 0d : explicitV;
        if (hRadius != vRadius && (hRadius > 0d || vRadius > 0d))
        {
            warnOnce("image-border-radius", "图像边框横/纵圆角半径不一致，按较小值绘制椭圆角近似：" + hRadius + "/" + vRadius);
        }
        // Picks the smaller positive radius, or the one positive radius. H=2,V=3 gives min(2,3)=2;
        // H=0,V=3 gives 3; H=2,V=0 gives min(2,2)=2; both non-positive gives max(0,…)=0.
        double radius = hRadius;
        if (radius <= 0d)
        {
            radius = vRadius;
        }
        radius = CoordSystem.mmToPt(Math.max(0d, Math.min(radius, vRadius <= 0d ? hRadius : vRadius))) * scale;

        // 虚线：毫米 → 图片坐标 → 页面坐标（×unitScale）→ point；DashOffset 同理换算。
        double[] dashes = ImageGeometry.dashArray(border.getDashPattern());
        double[] dashesPt = new double[dashes.length];
        for (int i = 0; i < dashes.length; i++)
        {
            dashesPt[i] = CoordSystem.mmToPt(dashes[i]) * scale;
        }
        Double explicitPhase = explicitAttribute(border, "DashOffset");
        // The phase stays 0 when DashOffset is absent, blank or not a finite number.
        double phase = explicitPhase == null ? 0d : CoordSystem.mmToPt(explicitPhase) * scale;
        DashPattern dash = new DashPattern(dashesPt, phase);

        PdfColor color = borderColor(border);
        return new ImageBorderCommand(unitSquare, lineWidthPt, radius, color, dash,
                ImageEncoding.RAW);
    }

    /**
     * Reads the raw attribute so that an absent value can be told apart from one set explicitly;
     * blank, unparseable, infinite or NaN text all return null.
     */
    private static Double explicitAttribute(Element element, String attrName)
    {
        String text = element.attributeValue(attrName);
        if (text == null || text.trim().isEmpty())
        {
            return null;
        }
        try
        {
            double value = Double.parseDouble(text.trim());
            return Double.isFinite(value) ? value : null;
        }
        catch (NumberFormatException ignored)
        {
            return null;
        }
    }

    /** 边框颜色：Border/BorderColor → 颜色解析器；缺省黑色。 */
    private PdfColor borderColor(Border border)
    {
        // A missing colour element, a missing resolver or an unresolvable colour all fall back to
        // black.
        if (border.getBorderColor() == null)
        {
            return DEFAULT_BORDER_COLOR;
        }
        if (colorResolver == null)
        {
            return DEFAULT_BORDER_COLOR;
        }
        PdfColor c = colorResolver.resolveColor(border.getBorderColor(), "边框");
        return c == null ? DEFAULT_BORDER_COLOR : c;
    }

    private void warnOnce(String key, String message)
    {
        // Only the first message for each key is logged.
        if (reported.add(key))
        {
            logger.warn("[{}] {}", "OFD2PDF", message);
        }
    }
}
