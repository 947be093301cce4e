/*
 * Immutable page-space command for a repeating tile fill: a cell box, the commands drawn inside
 * one cell, an approximate flag, an optional area path, and an optional tiling matrix with
 * horizontal and vertical steps. The three constructors chain down to the full one. The shorter
 * two pass a null matrix and default both steps to the cell's width and height, so tiles repeat
 * edge to edge unless steps are given. Input lists and the matrix are copied on construction, and
 * the matrix is copied again on each read.
 */
package org.zallero.converter.pdf.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 底纹填充区域命令。
 */
public final class PatternCommand extends AbstractCommand {

    private final String name;
    private final Box cell;
    private final List<ContentCommand> cellCommands;
    private final boolean approximate;
    private final List<PathSegment> area;
    private final double[] tilingMatrix;
    private final double xStepPt;
    private final double yStepPt;

    /**
     * 创建底纹命令。
     */
    public PatternCommand(String name, Box cell, List<ContentCommand> cellCommands, boolean approximate) {
        this(name, cell, cellCommands, approximate, null);
    }

    /**
     * 创建带区域信息的底纹命令。
     */
    public PatternCommand(String name, Box cell, List<ContentCommand> cellCommands,
                          boolean approximate, List<PathSegment> area) {
        // The null check here only avoids dereferencing a null cell while computing default steps;
        // the full constructor then rejects the null cell.
        this(name, cell, cellCommands, approximate, area, null,
                cell == null ? 0.0 : cell.getWidth(), cell == null ? 0.0 : cell.getHeight());
    }

    /**
     * 创建带平铺矩阵信息的底纹命令。
     *
     * @param tilingMatrix 平铺矩阵，格式 [a,b,c,d,e,f]
     * @param xStepPt 水平重复步长（pt）
     * @param yStepPt 垂直重复步长（pt）
     */
    public PatternCommand(String name, Box cell, List<ContentCommand> cellCommands,
                          boolean approximate, List<PathSegment> area,
                          double[] tilingMatrix, double xStepPt, double yStepPt) {
        super(CoordSpace.PAGE);
        if (cell == null) {
            throw new IllegalArgumentException("\u5e95\u7eb9\u5355\u5143\u683c\u4e0d\u80fd\u4e3a\u7a7a");
        }
        // A cell with zero or negative width or height is rejected, and the message includes the
        // cell.
        if (cell.getWidth() <= 0 || cell.getHeight() <= 0) {
            throw new IllegalArgumentException("\u5e95\u7eb9\u5355\u5143\u683c\u5c3a\u5bf8\u5fc5\u987b\u5927\u4e8e 0: " + cell);
        }
        if (cellCommands == null || cellCommands.isEmpty()) {
            throw new IllegalArgumentException("\u5e95\u7eb9\u5355\u5143\u683c\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
        }
        // A null name is stored as an empty string.
        this.name = name == null ? "" : name;
        this.cell = cell;
        // Copied and wrapped as unmodifiable so the getter can return the list directly without
        // exposing the caller's list.
        this.cellCommands = Collections.unmodifiableList(new ArrayList<>(cellCommands));
        this.approximate = approximate;
        // A null area becomes an empty list, so getArea never returns null.
        this.area = area == null ? Collections.<PathSegment>emptyList() : Collections.unmodifiableList(new ArrayList<>(area));
        this.tilingMatrix = tilingMatrix == null ? null : tilingMatrix.clone();
        this.xStepPt = xStepPt;
        this.yStepPt = yStepPt;
    }

    public String getName() {
        return name;
    }

    public Box getCell() {
        return cell;
    }

    public List<ContentCommand> getCellCommands() {
        return cellCommands;
    }

    public List<PathSegment> getArea() {
        return area;
    }

    public double[] getTilingMatrix() {
        // Returns a copy, or null when no matrix was given, so callers must handle null.
        return tilingMatrix == null ? null : tilingMatrix.clone();
    }

    public double getXStepPt() {
        return xStepPt;
    }

    public double getYStepPt() {
        return yStepPt;
    }

    /**
     * @return true 表示底纹为近似表达
     */
    public boolean isApproximate() {
        return approximate;
    }

    @Override
    public String toString() {
        return "Pattern(" + name + ", cell=" + cell + ", approximate=" + approximate + ")";
    }
}
