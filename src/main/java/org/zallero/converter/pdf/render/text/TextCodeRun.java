/*
 * Immutable input for laying out one TextCode: its text, baseline origin, delta queues and
 * transforms. The constructor replaces nulls with an empty string, the shared DeltaQueue.EMPTY and
 * an empty list, so no getter returns null.
 */
package org.zallero.converter.pdf.render.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一个 {@code ofd:TextCode} 的渲染所需信息：文本内容、基线原点坐标（mm）、
 * 逐字符 x/y 增量队列，以及该文本对象的 CGTransform 映射（所有 TextCode 共用）。
 */
public final class TextCodeRun {

    private final String text;
    /** X：基线原点横坐标（mm） */
    private final double x;
    /** Y：基线原点纵坐标（mm） */
    private final double y;
    /** deltaX 扁平化增量序列 */
    private final DeltaQueue deltaX;
    /** deltaY 扁平化增量序列 */
    private final DeltaQueue deltaY;
    /** CGTransform 映射 */
    private final List<CgTransform> cgTransforms;

    public TextCodeRun(String text, double x, double y,
                       DeltaQueue deltaX, DeltaQueue deltaY,
                       List<CgTransform> cgTransforms) {
        this.text = text == null ? "" : text;
        this.x = x;
        this.y = y;
        this.deltaX = deltaX == null ? DeltaQueue.EMPTY : deltaX;
        this.deltaY = deltaY == null ? DeltaQueue.EMPTY : deltaY;
        // The list is copied, so later changes to the caller's list do not affect this run, even
        // though the adapter passes the same list to every run.
        this.cgTransforms = cgTransforms == null ? Collections.<CgTransform>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(cgTransforms));
    }

    public String getText() {
        return text;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public DeltaQueue getDeltaX() {
        return deltaX;
    }

    public DeltaQueue getDeltaY() {
        return deltaY;
    }

    public List<CgTransform> getCgTransforms() {
        return cgTransforms;
    }

    @Override
    public String toString() {
        // Only the sizes of the delta queues and transforms are printed, not their contents.
        return "TextCodeRun('" + text + "' @" + x + "," + y
                + " mm, dx=" + deltaX.size() + ", dy=" + deltaY.size() + ", cg=" + cgTransforms.size() + ")";
    }
}
