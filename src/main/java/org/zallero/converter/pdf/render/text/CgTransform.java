package org.zallero.converter.pdf.render.text;

import java.util.Collections;
import java.util.List;

/**
 * CGTransform——字符编码与字形索引之间的映射，用于一码多形/一形多码。
 * <p>
 * 字形数量由 {@code Glyphs} 数组长度决定；从索引 {@code CodePosition} 起的 {@code CodeCount}
 * 个字符编码映射到同一段字形索引序列：
 * <ul>
 *   <li><b>一形多码</b>：CodeCount = n，Glyphs = [q]（多个码点共用同一形状）</li>
 *   <li><b>一码多形</b>：CodeCount = 1，Glyphs = [q1, q2, …]（一个码点对应多个形状）</li>
 * </ul>
 */
public final class CgTransform {

    private final int codePosition;
    private final int codeCount;
    private final List<Integer> glyphs;

    /**
     * @param codePosition 覆盖字符编码起始索引（小于 0 时取 0）
     * @param codeCount    覆盖字符个数（小于 1 时取 1）
     * @param glyphs       映射到的字形索引
     */
    public CgTransform(int codePosition, int codeCount, List<Integer> glyphs) {
        // Clamping keeps contains() well defined: a negative start becomes 0, and a zero or
        // negative count still covers one code.
        this.codePosition = Math.max(0, codePosition);
        this.codeCount = Math.max(1, codeCount);
        // A null glyph list becomes empty, so getGlyphCount() returns 0 instead of failing.
        this.glyphs = glyphs == null ? Collections.<Integer>emptyList()
                : Collections.unmodifiableList(glyphs);
    }

    public int getCodePosition() {
        return codePosition;
    }

    public int getCodeCount() {
        return codeCount;
    }

    public int getGlyphCount() {
        return glyphs.size();
    }

    public List<Integer> getGlyphs() {
        return glyphs;
    }

    /** 该映射是否覆盖指定字符索引 */
    public boolean contains(int codeIndex) {
        return codeIndex >= codePosition && codeIndex < codePosition + codeCount;
    }

    /**
     * 该索引是否为多码对一形（n→1）组合中的非首码点。
     */
    public boolean isContinuationOfManyToOne(int codeIndex) {
        // With CodePosition 3, CodeCount 2 and a single glyph, index 4 gives true and index 3
        // gives false, because the first code keeps the glyph.
        return contains(codeIndex) && codeIndex > codePosition && glyphs.size() == 1;
    }

    @Override
    public String toString() {
        return "CG[pos=" + codePosition + ", codes=" + codeCount + ", glyphs=" + glyphs + "]";
    }
}
