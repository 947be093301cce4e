package org.zallero.converter.pdf.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zallero.converter.pdf.CoordSystem;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.Box;
import org.zallero.converter.pdf.model.ContentCommand;
import org.zallero.converter.pdf.model.PatternCommand;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.pageDescription.color.pattern.CT_Pattern;
import org.zallero.core.pageDescription.color.pattern.ReflectMethod;
import org.zallero.core.pageDescription.color.pattern.RelativeTo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 底纹渲染器。
 *
 * <p>将 {@link CT_Pattern} 定义转换为带平铺步进的 {@link PatternCommand}。</p>
 *
 * <p>ReflectMethod / RelativeTo 为近似处理：以正向单元按对象坐标平铺，并就各自的情形仅告警一次；
 * 底纹 CTM 转换为图案的 /Matrix。</p>
 */
public final class PatternRenderer implements ContentRenderer {

    private static final Logger logger = LoggerFactory.getLogger(PatternRenderer.class);

    /** 单元内容子树渲染器。 */
    @FunctionalInterface
    public interface CellContentRenderer {
        /**
         * 渲染单元内容子树为矢量命令（上下文的页高为单元高）。
         *
         * @param content 单元内容
         * @param context 单元渲染上下文（原点 0,0）
         * @return 单元内容命令序列
         */
        List<ContentCommand> render(Object content, RenderContext context);
    }

    private final CellContentRenderer cellRenderer;
    /**
     * Shared by every call on this renderer and safe across threads, so each warning key is logged
     * at most once for the life of the instance.
     */
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    /**
     * 创建底纹渲染器。
     *
     * @param cellRenderer 单元内容子树渲染器
     */
    public PatternRenderer(CellContentRenderer cellRenderer) {
        this.cellRenderer = cellRenderer;
    }

    @Override
    public String getName() {
        return "PatternRenderer";
    }

    /**
     * 将底纹转换为命令列表。仅处理 {@link CT_Pattern} 输入。
     *
     * @param input 图元对象；若为 CT_Pattern 则参与转换
     * @param context 渲染上下文（为 null 时不转换）
     * @return 底纹命令或空列表
     */
    @Override
    public List<ContentCommand> render(Object input, RenderContext context) {
        List<ContentCommand> result = new ArrayList<>(1);
        // A non-pattern input or a null context gives an empty list, never null.
        if (!(input instanceof CT_Pattern) || context == null) {
            return result;
        }
        try {
            PatternCommand command = pattern((CT_Pattern) input, context);
            if (command != null) {
                result.add(command);
            }
        } catch (RuntimeException e) {
            warnOnce("pattern-error", "底纹渲染失败，已跳过：" + e.getMessage());
        }
        return result;
    }

    /**
     * 将 CT_Pattern 转换为平铺底纹命令（{@link PatternCommand}）。
     *
     * @param pattern OFD 底纹定义
     * @param context 父渲染上下文
     * @return 底纹命令；单元内容缺失或为空、单元尺寸非法、无单元渲染器时返回 null
     */
    public PatternCommand pattern(CT_Pattern pattern, RenderContext context) {
        if (pattern.getCellContent() == null) {
            warnOnce("empty-cell", "底纹缺少单元内容，已跳过");
            return null;
        }
        double widthMm = pattern.getWidth() == null ? 0d : pattern.getWidth();
        double heightMm = pattern.getHeight() == null ? 0d : pattern.getHeight();
        // Written as a negation so NaN sizes are rejected too. A missing width or height counts as
        // 0 and is skipped.
        if (!(widthMm > 0d && heightMm > 0d)) {
            warnOnce("cell-size", "底纹单元尺寸非法（" + widthMm + " x " + heightMm + " mm），已跳过");
            return null;
        }
        if (cellRenderer == null) {
            warnOnce("no-cell-renderer", "未提供底纹单元内容的渲染器，已跳过底纹");
            return null;
        }

        boolean approximate = false;
        // ReflectMethod：非 Normal 的翻转方式按 Normal 近似平铺
        ReflectMethod reflect = pattern.getReflectMethod();
        if (reflect != null && reflect != ReflectMethod.Normal) {
            approximate = true;
            // The key includes the method, so each distinct reflect method warns once.
            warnOnce("reflect:" + reflect, "底纹翻转方式为 " + reflect + "，按 Normal 近似平铺，镜像单元缺失");
        }
        // RelativeTo=Page：仍按对象坐标近似平铺
        RelativeTo relativeTo = pattern.getRelativeTo();
        if (relativeTo == RelativeTo.Page) {
            approximate = true;
            warnOnce("relative-page", "底纹以页面坐标为参照（RelativeTo=Page），按对象坐标近似平铺");
        }

        double xStepMm = step(pattern.getXStep(), widthMm, "XStep");
        double yStepMm = step(pattern.getYStep(), heightMm, "YStep");
        double widthPt = CoordSystem.mmToPt(widthMm);
        double heightPt = CoordSystem.mmToPt(heightMm);
        // The cell is rendered with its own height as page height, origin 0,0 and the identity CTM,
        // so cell commands are in cell-local coordinates, also inside a shifted appearance.
        List<ContentCommand> cellCommands = cellRenderer.render(pattern.getCellContent(),
                new RegionShift(context.withCtm(AffineMatrix.IDENTITY), heightMm));
        if (cellCommands == null || cellCommands.isEmpty()) {
            warnOnce("empty-cell-content", "底纹单元内容没有可绘制的图元，已跳过");
            return null;
        }
        double xStepPt = CoordSystem.mmToPt(xStepMm);
        double yStepPt = CoordSystem.mmToPt(yStepMm);
        // step() never returns less than the cell size, so this warns only when a step is larger
        // than the cell.
        if (Math.abs(xStepPt - widthPt) > 1e-9
                || Math.abs(yStepPt - heightPt) > 1e-9) {
            warnOnce("cell-gap", "底纹单元间距与单元尺寸不同（XStep=" + xStepMm + "、YStep=" + yStepMm
                    + "，单元 " + widthMm + "x" + heightMm + " mm），写入器需按步进平铺、单元内容只占单元尺寸");
        }
        double[] ctm = tilingMatrix(pattern.getCTM(), heightPt, context);
        return new PatternCommand("Pattern", new Box(0, 0, widthPt, heightPt),
                cellCommands, approximate, null, ctm, xStepPt, yStepPt);
    }

    /**
     * 底纹 CTM 转换为 PDF pattern /Matrix。非外观上下文原样返回 CTM 六元素；
     * 外观上下文中对 b、c 取反并重新计算平移分量。
     *
     * @param ctm OFD 底纹 CTM（可空）
     * @param cellHeightPt 单元高（pt）
     * @param context 图案所在父渲染上下文
     * @return PDF /Matrix 的六元素（a,b,c,d,e,f），null 表不变换
     */
    private static double[] tilingMatrix(ST_Array ctm, double cellHeightPt, RenderContext context) {
        // Only a full six-element CTM is used. Any other size means no transform, and a null
        // element reads as 0.
        if (ctm == null || ctm.size() != 6) {
            return null;
        }
        Double[] v = ctm.toDouble();
        double a = v[0] == null ? 0d : v[0];
        double b = v[1] == null ? 0d : v[1];
        double c = v[2] == null ? 0d : v[2];
        double d = v[3] == null ? 0d : v[3];
        double e = v[4] == null ? 0d : v[4];
        double f = v[5] == null ? 0d : v[5];
        if (!context.isAppearanceContext()) {
            return new double[]{a, b, c, d, e, f};
        }
        // For example, with c = 0 and e = 10 mm, xAnchor is mmToPt(10). The new f is then the page
        // width in pt, minus xAnchor, plus mmToPt(f).
        double xAnchor = c * cellHeightPt + CoordSystem.mmToPt(e);
        double pageWidthPt = CoordSystem.mmToPt(context.getPageWidthMm());
        return new double[]{a, -b, -c, d, xAnchor, pageWidthPt - xAnchor + CoordSystem.mmToPt(f)};
    }

    /**
     * 底纹步进：缺失或非正沿用单元尺寸；小于单元尺寸时告警并按单元尺寸处理。
     *
     * @param step 步进值（mm，可空）
     * @param size 单元尺寸（mm）
     * @param name 方向名（XStep/YStep，用于告警上下文）
     * @return 步进值（mm）
     */
    private double step(Double step, double size, String name) {
        // A null, zero or negative step falls back to the cell size.
        if (step == null || step <= 0d) {
            return size;
        }
        if (step < size) {
            warnOnce("step-small:" + name, "底纹 " + name + "（" + step + "mm）小于单元尺寸（" + size
                    + "mm），违反表 28 约束，已按单元尺寸处理");
            return size;
        }
        return step;
    }

    /**
     * 按键去重发出告警。
     *
     * @param key 去重键
     * @param message 告警消息
     */
    private void warnOnce(String key, String message) {
        // Set.add returns false for a key already seen, which suppresses the repeat.
        if (reported.add(key)) {
            logger.warn("[{}] {}", RenderContext.DIAGNOSTIC_TAG, message);
        }
    }
}
