/*
 * Holds the result of layout: an ordered list of placed glyphs plus warnings, both copied into
 * unmodifiable lists. GlyphMapper reads the glyphs in this order and uses the first one as the
 * origin of the text matrix. PlacedGlyph is immutable, and its code points are cloned both when
 * stored and when read.
 */
package org.zallero.converter.pdf.render.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 文本布局结果——逐字字形的位置与 advance（mm）；换算到 pt 由 {@link GlyphMapper} 完成。
 */
public final class TextLayout {

    private final List<PlacedGlyph> glyphs;
    /** 布局阶段告警 */
    private final List<String> warnings;

    public TextLayout(List<PlacedGlyph> glyphs, List<String> warnings) {
        this.glyphs = glyphs == null ? Collections.<PlacedGlyph>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(glyphs));
        this.warnings = warnings == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(warnings));
    }

    public List<PlacedGlyph> getGlyphs() {
        return glyphs;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * GlyphMapper.map returns null for a layout where this is true.
     */
    public boolean isEmpty() {
        return glyphs.isEmpty();
    }

    /** 把所有字形文本拼接为提取文本 */
    public String getText() {
        // The glyph count is only an initial capacity, since one glyph's text can be longer than
        // one char.
        StringBuilder sb = new StringBuilder(glyphs.size());
        for (PlacedGlyph g : glyphs) {
            sb.append(g.getText());
        }
        return sb.toString();
    }

    /**
     * 一个已定位的逐字字形。
     */
    public static final class PlacedGlyph {

        /** 字符文本 */
        private final String text;
        /** 码点，用于解析字形索引与 ToUnicode */
        private final int[] codePoints;
        /** 显式字形索引；小于 0 表示未指定 */
        private final int explicitGlyphId;
        /** 逐字基线原点 x（mm） */
        private final double x;
        /** 逐字基线原点 y（mm） */
        private final double y;
        /** 字形 advance（mm） */
        private final double advanceMm;
        /** 共享字形：直接按显式字形索引（未指定时为 0）编码，不按码点解析 */
        private final boolean shared;

        /**
         * A negative explicitGlyphId means none was given; shared makes GlyphMapper encode that
         * id, or 0 when it is negative, without looking at the code points.
         */
        public PlacedGlyph(String text, int[] codePoints, int explicitGlyphId,
                           double x, double y, double advanceMm, boolean shared) {
            this.text = text == null ? "" : text;
            this.codePoints = codePoints == null ? new int[0] : codePoints.clone();
            this.explicitGlyphId = explicitGlyphId;
            this.x = x;
            this.y = y;
            this.advanceMm = advanceMm;
            this.shared = shared;
        }

        public String getText() {
            return text;
        }

        /**
         * Each call returns a fresh copy, so changing it never alters the glyph.
         */
        public int[] getCodePoints() {
            return codePoints.clone();
        }

        public int getExplicitGlyphId() {
            return explicitGlyphId;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getAdvanceMm() {
            return advanceMm;
        }

        public boolean isShared() {
            return shared;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PlacedGlyph)) {
                return false;
            }
            PlacedGlyph that = (PlacedGlyph) o;
            // codePoints take no part in equality (or in hashCode), so glyphs that differ only in
            // code points compare equal. Double.compare treats NaN as equal to itself and tells
            // 0.0 apart from -0.0.
            return explicitGlyphId == that.explicitGlyphId
                    && Double.compare(x, that.x) == 0
                    && Double.compare(y, that.y) == 0
                    && Double.compare(advanceMm, that.advanceMm) == 0
                    && shared == that.shared
                    && Objects.equals(text, that.text);
        }

        @Override
        public int hashCode() {
            return Objects.hash(text, explicitGlyphId, x, y, advanceMm, shared);
        }

        @Override
        public String toString() {
            return "Glyph('" + text + "', gid=" + explicitGlyphId
                    + ", " + x + "," + y + " mm, adv=" + advanceMm
                    + (shared ? ", shared" : "") + ")";
        }
    }
}
