package org.zallero.converter.pdf.model;

/**
 * 一个字符（glyph）的绘制条目。
 *
 * <ul>
 *   <li>{@link #getX()} / {@link #getY()}：本字符的起点（pt）</li>
 *   <li>{@link #getAdvancePt()}：沿基线的水平前进量（pt）</li>
 * </ul>
 */
public final class GlyphRun {

    /**
     * 字体内 glyph id。
     *
     * <p>{@code >= 0} 表示已有显式映射；负值表示未指定。</p>
     */
    private final int glyphId;

    /** 本字符对应的 Unicode 文本 */
    private final String unicode;

    /** x 坐标（pt） */
    private final double x;

    /** y 坐标（pt） */
    private final double y;

    /** 沿基线推进到下一字符的水平量（pt） */
    private final double advancePt;

    /**
     * Coordinates and the advance are not validated.
     */
    public GlyphRun(int glyphId, String unicode, double x, double y, double advancePt) {
        this.glyphId = glyphId;
        // A null unicode is stored as an empty string, so getUnicode never returns null.
        this.unicode = unicode == null ? "" : unicode;
        this.x = x;
        this.y = y;
        this.advancePt = advancePt;
    }

    /**
     * @return glyph id；负值表示未指定
     */
    public int getGlyphId() {
        return glyphId;
    }

    /**
     * @return true 表示已包含 gid
     */
    public boolean hasGlyphId() {
        // Any negative id means "unspecified". Zero counts as an explicit glyph id.
        return glyphId >= 0;
    }

    public String getUnicode() {
        return unicode;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getAdvancePt() {
        return advancePt;
    }

    @Override
    public String toString() {
        return "Glyph(gid=" + glyphId + ", '" + unicode + "', "
                + x + "," + y + ", adv=" + advancePt + ")";
    }
}
