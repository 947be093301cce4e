/*
 * Collects draw commands in insertion order and keeps a running axis-aligned box over the points
 * each command reports through getBounds. add appends the command and widens the box; clear
 * empties the list and resets the box. getBounds builds a new [minX, minY, maxX, maxY] array from
 * the box, or returns null when no valid point has been recorded.
 */
package org.zallero.converter.renderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.zallero.converter.renderer.command.DrawCommand;

/**
 * Display List + Retained Mode（保留式图形）；
 */
public final class DisplayList {
    /**
     * 当前显示列表中的所有绘图命令
     */
    private final List<DrawCommand> commands;
    /**
     * Infinite starting values make the first valid point set both min and max. For example, a
     * first point (3, 4) gives min = max = (3, 4).
     */
    private double minX = Double.POSITIVE_INFINITY;
    private double minY = Double.POSITIVE_INFINITY;
    private double maxX = Double.NEGATIVE_INFINITY;
    private double maxY = Double.NEGATIVE_INFINITY;

    public DisplayList() {
        this(32);
    }

    /**
     * 通过预期命令数减少扩容；初始化显示列表
     *
     * @param expectedCommands
     *            该显示列表中预期含有的命令数（非精确值，可超过该数量）
     */
    public DisplayList(int expectedCommands) {
        // A negative expected count is clamped to zero, because ArrayList throws on a negative
        // capacity.
        this.commands = new ArrayList<DrawCommand>(Math.max(0, expectedCommands));
    }

    /**
     * 向本显示列表中添加一条绘图命令；并更新显示区域边界
     *
     * @param command
     *            绘图命令
     */
    public void add(DrawCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("绘制命令不能为空");
        }
        // The command is stored even if none of its points is usable for the bounds.
        commands.add(command);
        // 更新边界
        for (double[] point : command.getBounds()) {
            // Short or NaN points are skipped because Math.min and Math.max return NaN when given
            // a NaN, which would poison the box for good.
            if (point.length < 2 || Double.isNaN(point[0]) || Double.isNaN(point[1])) {
                continue;
            }
            // Worked example: points (2, 5) and (-1, 7) give the box [-1, 5, 2, 7].
            minX = Math.min(minX, point[0]);
            minY = Math.min(minY, point[1]);
            maxX = Math.max(maxX, point[0]);
            maxY = Math.max(maxY, point[1]);
        }
    }

    /**
     * 获取该显示列表中所有的 绘图命令
     *
     * @return 绘图命令列表
     */
    public List<DrawCommand> getCommands() {
        // This is a read-only view, not a copy, so later add and clear calls show through it.
        return Collections.unmodifiableList(commands);
    }

    /**
     * 获取绘图命令的条数
     *
     * @return 绘图命令条数
     */
    public int size() {
        return commands.size();
    }

    /**
     * 该显示列表是否存在边界？
     *
     * @return 如果含有绘图命令且记录到有效的边界点，则有边界，否则无边界
     */
    public boolean hasBounds() {
        // If every point was skipped, min stays above max, so this is false even when commands
        // exist.
        return !commands.isEmpty() && minX <= maxX && minY <= maxY;
    }

    /**
     * @return 返回该显示列表中所含绘图区域的边界 [minX, minY, maxX, maxY] 长度的double数组,
     *         若没有绘图区域则返回null
     */
    public double[] getBounds() {
        if (!hasBounds()) {
            return null;
        }
        return new double[] {minX, minY, maxX, maxY};
    }

    /**
     * 清空显示列表中的命令
     */
    public void clear() {
        commands.clear();
        // Resetting to infinities lets the next add rebuild the box from scratch; otherwise the
        // old extent would remain.
        minX = Double.POSITIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;
    }

    @Override
    public String toString() {
        return "DisplayList{" +
                "commands=" + commands.size() +
                ", bounds=" + Arrays.toString(getBounds()) +
                '}';
    }
}
