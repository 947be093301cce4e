/*
 * Chooses the glyph index to draw for a character. A glyph index supplied by the caller wins when
 * it is in range; otherwise the font's Unicode cmap is consulted. A negative result tells the
 * caller it must fall back.
 */
package org.zallero.converter.font;

import org.apache.fontbox.ttf.CmapSubtable;

/**
 * 经字体 cmap 把 Unicode 字符解析为字形索引（GID）。
 */
public final class GlyphIndexProvider {

    private final CmapSubtable cmap;

    private final int numGlyphs;

    public GlyphIndexProvider(TrueTypeFont font) {
        this.cmap = font.unicodeCmap;
        this.numGlyphs = font.numGlyphs;
    }

    /** 是否有 Unicode cmap 子表。 */
    public boolean hasUnicodeCmap() {
        return cmap != null;
    }

    /**
     * 选字形：有效的首选 GID（0 ≤ gid &lt; 字形数）优先；否则按 cmap 查字符；都没有时为替代选择。
     *
     * @param preferredGlyphId 首选 GID，-1 表示无
     * @param codePoint        Unicode 字符
     */
    public GlyphSelection resolve(int preferredGlyphId, int codePoint) {
        // Example: with 100 glyphs, a preferred index of 150 is ignored and the code point is
        // looked up instead.
        if (preferredGlyphId >= 0 && preferredGlyphId < numGlyphs) {
            return new GlyphSelection(preferredGlyphId);
        }
        if (cmap != null) {
            int gid = cmap.getGlyphId(codePoint);
            // GID 0 为 .notdef，表示字体中没有该字符
            if (gid > 0 && gid < numGlyphs) {
                return new GlyphSelection(gid);
            }
        }
        return new GlyphSelection(-1);
    }

    /**
     * 字形选择结果。
     */
    public static final class GlyphSelection {

        private final int glyphId;

        private GlyphSelection(int glyphId) {
            this.glyphId = glyphId;
        }

        /** 请求的字形或字符不可用，需回退。 */
        public boolean isSubstituted() {
            return glyphId < 0;
        }

        /** 选中的 GID；未找到时返回 fallback。 */
        public int getGlyphId(int fallback) {
            // Lets callers give their own replacement index in one call instead of testing
            // isSubstituted first.
            return glyphId < 0 ? fallback : glyphId;
        }
    }
}
