/*
 * Converts a parsed TrueTypeFont's advance widths and vertical extents from font units to 1/1000
 * em, and answers width lookups by glyph index with 0 instead of failing for unknown glyphs.
 */
package org.zallero.converter.font;

/**
 * 字体的推进宽度与纵向度量，单位为 1/1000 em。
 */
public final class FontMetrics {

    /** 各 GID 的推进宽度（1/1000 em）；没有宽度表时为 null。 */
    private final float[] widths;

    private final float ascent;

    private final float descent;

    private FontMetrics(float[] widths, float ascent, float descent) {
        this.widths = widths;
        this.ascent = ascent;
        this.descent = descent;
    }

    /**
     * 由已解析的字体计算度量。
     */
    public static FontMetrics of(TrueTypeFont font) {
        // Example: unitsPerEm 2048 and an advance of 1229 give a width of about 600.1.
        float scale = 1000f / font.unitsPerEm;
        float[] widths = null;
        if (font.advances != null) {
            widths = new float[font.advances.length];
            for (int gid = 0; gid < widths.length; gid++) {
                widths[gid] = font.advances[gid] * scale;
            }
        }
        // 个别字体的 descender 写成正数，统一取负
        return new FontMetrics(widths, font.ascender * scale, -Math.abs(font.descender) * scale);
    }

    /** 是否有 hmtx/hhea 宽度。 */
    public boolean hasAdvanceWidth() {
        return widths != null;
    }

    /**
     * GID 的推进宽度（1/1000 em）；GID 为负或不小于字形数时为 0。
     */
    public float getAdvanceWidth(int gid) {
        // A font without hmtx data answers 0 for every glyph, and so does any index outside the
        // table.
        if (widths == null || gid < 0 || gid >= widths.length) {
            return 0f;
        }
        return widths[gid];
    }

    /** 宽度表中的字形数；没有宽度表时为 0。 */
    public int getGlyphCount() {
        return widths == null ? 0 : widths.length;
    }

    /** 上升高度（1/1000 em）。 */
    public float getAscent() {
        return ascent;
    }

    /** 下降高度（1/1000 em），为负值或 0。 */
    public float getDescent() {
        return descent;
    }
}
