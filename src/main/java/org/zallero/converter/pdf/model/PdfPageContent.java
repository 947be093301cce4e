package org.zallero.converter.pdf.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * OFD 页面对应的 PDF 页面内容描述。
 *
 * <p>本类是<b>可变累积容器</b>（指令按页面绘制顺序追加）；
 * {@link #getCommands()} 返回只读视图，对外不以可变集合暴露内部状态。
 *
 * <p>{@link #saveState()} / {@link #restoreState()} 成对使用，{@link #stateDepth()} 始终非负，
 * 栈已空时 {@link #restoreState()} 不追加多余的 {@code Q}。
 */
public final class PdfPageContent {

    /** PDF 页面宽度（点值）。 */
    private final double widthPt;

    /** PDF 页面高度（点值）。 */
    private final double heightPt;

    /** 内容指令累积（按页面绘制顺序）。 */
    private final List<ContentCommand> commands = new ArrayList<>();

    /** 本页是否存在缺少数据的图片资源。 */
    private boolean imageResourceMissing;

    /**
     * 构造空页面内容。
     *
     * @param widthPt  页面宽度（点值，须大于 0）
     * @param heightPt 页面高度（点值，须大于 0）
     */
    public PdfPageContent(double widthPt, double heightPt) {
        // The test is negated so that NaN is rejected too, since NaN > 0 is false.
        if (!(widthPt > 0 && heightPt > 0)) {
            throw new IllegalArgumentException(
                    "页面尺寸必须大于 0: " + widthPt + " x " + heightPt);
        }
        this.widthPt = widthPt;
        this.heightPt = heightPt;
    }

    // ------------------------------------------------------------------ 累积

    /**
     * 追加单条内容指令。
     *
     * @param command 指令
     * @return 自身（链式）
     */
    public PdfPageContent add(ContentCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("内容指令不能为空");
        }
        this.commands.add(command);
        return this;
    }

    /**
     * 追加一串内容指令（保持原顺序）。
     *
     * @param more 指令序列（允许 null/空）
     * @return 自身（链式）
     */
    public PdfPageContent addAll(List<? extends ContentCommand> more) {
        if (more == null) {
            return this;
        }
        // Each element goes through add, so a null element throws after the earlier ones are
        // already appended.
        for (ContentCommand cmd : more) {
            add(cmd);
        }
        return this;
    }

    /**
     * 压入一层图形状态。
     *
     * @return 自身（链式）
     */
    public PdfPageContent saveState() {
        // This is always the shared instance, because stateDepth counts saves by identity.
        return add(SaveState.INSTANCE);
    }

    /**
     * 弹出一层图形状态。
     * 栈已空时为安全空操作，不会产生多余的 Q。
     *
     * @return 自身（链式）
     */
    public PdfPageContent restoreState() {
        // Skipping here keeps a Q with no open q out of the list. stateDepth rescans every
        // command, so each call takes time linear in the page size.
        if (stateDepth() <= 0) {
            return this;
        }
        return add(RestoreState.INSTANCE);
    }

    // ------------------------------------------------------------------ 查询

    /**
     * 标记本页含缺数据的图片。
     */
    public void markImageResourceMissing() {
        this.imageResourceMissing = true;
    }

    /**
     * 本页是否存在缺少数据的图片资源。
     *
     * @return true = 存在缺失的图片资源
     */
    public boolean isImageResourceMissing() {
        return imageResourceMissing;
    }

    /**
     * 全部内容指令（按绘制顺序的只读视图）。
     *
     * @return 指令列表（不可变视图）
     */
    public List<ContentCommand> getCommands() {
        // The view is read-only but live, so it shows commands appended after it was obtained.
        return Collections.unmodifiableList(commands);
    }

    /**
     * @return 指令数量
     */
    public int size() {
        return commands.size();
    }

    /**
     * 当前未配平的图形状态层数（SaveState - RestoreState）。
     *
     * @return 未配平层数，始终 &gt;= 0
     */
    public int stateDepth() {
        int depth = 0;
        for (ContentCommand cmd : commands) {
            // Identity comparison works because SaveState and RestoreState each have only their
            // single INSTANCE.
            if (cmd == SaveState.INSTANCE) {
                depth++;
            } else if (cmd == RestoreState.INSTANCE && depth > 0) {
                depth--;
            }
        }
        return depth;
    }

    /**
     * 图形状态是否完全配平（每个 q 都有对应 Q）。
     *
     * @return true = 配平
     */
    public boolean isBalanced() {
        return stateDepth() == 0;
    }

    /**
     * @return PDF 页面宽度（点值）
     */
    public double getWidthPt() {
        return widthPt;
    }

    /**
     * @return PDF 页面高度（点值）
     */
    public double getHeightPt() {
        return heightPt;
    }
}
