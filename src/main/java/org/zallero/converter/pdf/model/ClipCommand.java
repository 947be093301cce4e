package org.zallero.converter.pdf.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 裁剪命令：后续绘制受限于该路径划定的区域。
 * <p>
 * 对应 PDF 操作符 {@code W n}（nonzero）/ {@code W* n}（even-odd）。
 */
public final class ClipCommand extends AbstractCommand {

    /** 裁剪路径（首段为 MoveTo） */
    private final List<PathSegment> segments;

    /** 填充规则 */
    private final FillRule fillRule;

    /** 是否为联合区域 */
    private final boolean unionArea;

    /**
     * 构造裁剪命令
     *
     * @param segments 路径线段（非空）
     * @param fillRule 填充规则
     * @param unionArea 是否为联合区域
     */
    public ClipCommand(List<PathSegment> segments, FillRule fillRule, boolean unionArea) {
        // Commands built this way always run in page space.
        this(CoordSpace.PAGE, segments, fillRule, unionArea);
    }

    /**
     * @param coordSpace 坐标空间
     * @param segments 路径线段（非空）
     * @param fillRule 填充规则
     * @param unionArea 是否为联合区域
     */
    public ClipCommand(CoordSpace coordSpace, List<PathSegment> segments, FillRule fillRule, boolean unionArea) {
        super(coordSpace);
        // A clip needs a non-empty path that starts with MoveTo. Anything else is rejected at
        // construction, not when it is written.
        if (segments == null || segments.isEmpty()) {
            throw new IllegalArgumentException("裁剪路径不能为空");
        }
        // 路径须以 MoveTo 起笔
        if (!(segments.get(0) instanceof MoveTo)) {
            throw new IllegalArgumentException("裁剪路径必须以 MoveTo 开始");
        }
        // The list is copied, so later changes to the caller's list cannot alter this clip.
        this.segments = Collections.unmodifiableList(new ArrayList<PathSegment>(segments));
        // A null rule means nonzero, the plain W operator.
        this.fillRule = (fillRule == null) ? FillRule.NON_ZERO : fillRule;
        this.unionArea = unionArea;
    }

    /** 取路径线段（不可变） */
    public List<PathSegment> getSegments() {
        return segments;
    }

    /** 取填充规则 */
    public FillRule getFillRule() {
        return fillRule;
    }

    /** 是否为联合区域 */
    public boolean isUnionArea() {
        return unionArea;
    }

    @Override
    public String toString() {
        return "Clip(" + segments.size() + " segments, " + fillRule + ", union=" + unionArea + ")";
    }
}
