/*
 * Static helpers that read PDFBox font objects to answer per-glyph questions: the glyph index for
 * a character code, the embedded TrueType program, units per em, Unicode text for a code, glyph
 * names, glyph bounding boxes and vertical metrics. Methods that need the font program all go
 * through trueTypeFont, which yields a program only for simple TrueType fonts or Type 0 fonts
 * whose descendant is CIDFontType2. For other fonts, and when reading fails, callers get defaults
 * such as -1, null or 1000. Two process-wide structures are shared by all calls: a lazily loaded
 * Adobe glyph list and a weak-keyed per-font cache of glyph names. Errors are caught and mapped to
 * those defaults, mostly with a debug log.
 */
package org.zallero.converter.pdf.textobj;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.fontbox.ttf.GlyfCompositeComp;
import org.apache.fontbox.ttf.GlyfCompositeDescript;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.GlyphTable;
import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * # 字体底层操作
 *
 * 取字体程序、码表转换、字形名、字体度量等通用逻辑。直接解析 PDFBox 字体对象。
 * 各方法失败时均返回默认值并记 debug 日志，不向上抛异常。
 */
public final class PdfFontHelper {

    private static final Logger logger = LoggerFactory.getLogger(PdfFontHelper.class);

    /** Adobe Glyph List：字形名 → Unicode 的标准映射表。 懒加载 + 双检锁，加载失败也不抛。 */
    private static volatile GlyphList GLYPH_LIST = null;

    /**
     * 字形名缓存：PDFont → (code → 字形名)。取不到字形名时缓存空串。弱引用键，字体不再使用时随之释放。
     */
    private static final Map<PDFont, Map<Integer, String>> GLYPH_NAME_CACHE = Collections
            .synchronizedMap(new WeakHashMap<>());

    /**
     * No instances are made; every member is static.
     */
    private PdfFontHelper() {
    }

    // ---------------------------------------------------------------- 字体程序存在性

    /**
     * 是否有可解析的 TrueType 类字体程序：PDTrueTypeFont，或 Type 0 字体的后代字体为 PDCIDFontType2。
     */
    public static boolean isTrueTypeLike(PDFont font) {
        // A simple TrueType font carries its program directly; for Type 0 only a CIDFontType2
        // descendant has one, so a CIDFontType0 descendant answers false.
        if (font instanceof PDTrueTypeFont) {
            return true;
        }
        if (font instanceof PDType0Font) {
            PDCIDFont desc = ((PDType0Font) font).getDescendantFont();
            return desc instanceof PDCIDFontType2;
        }
        return false;
    }

    // ---------------------------------------------------------------- 码表 → GID

    /**
     * 取 code 在字体中的 glyph 索引；不可定位返回 -1。 失败时吞掉异常并记 debug 日志，返回 -1。
     */
    public static int codeToGid(PDFont font, int code) {
        try {
            // Only these two font types expose codeToGID here; any other type, and a null font,
            // drops through to -1.
            if (font instanceof PDType0Font) {
                return ((PDType0Font) font).codeToGID(code);
            } else if (font instanceof PDTrueTypeFont) {
                return ((PDTrueTypeFont) font).codeToGID(code);
            }
        } catch (IOException | RuntimeException e) {
            logger.debug("取字形索引失败：{} code={}", fontName(font), code, e);
        }
        return -1;
    }

    // ---------------------------------------------------------------- TrueType 程序

    /**
     * 抽取字体的 {@link TrueTypeFont} 对象。 Type 0 字体的字体程序在后代字体里，不在 type0 本身。
     * 仅当 {@link PDTrueTypeFont} 或 {@link PDType0Font}+CIDFontType2 时返回，否则 null。
     */
    public static TrueTypeFont trueTypeFont(PDFont font) {
        // Any runtime failure while reaching the program gives null, the same answer as an
        // unsupported font type, so callers need only a null check.
        try {
            if (font instanceof PDTrueTypeFont) {
                return ((PDTrueTypeFont) font).getTrueTypeFont();
            }
            if (!(font instanceof PDType0Font)) {
                return null;
            }
            PDCIDFont desc = ((PDType0Font) font).getDescendantFont();
            if (!(desc instanceof PDCIDFontType2)) {
                return null;
            }
            return ((PDCIDFontType2) desc).getTrueTypeFont();
        } catch (RuntimeException e) {
            logger.debug("字体程序解析失败：{}", fontName(font), e);
            return null;
        }
    }

    /** 字体的 unitsPerEm；取不到时按 1000 兜底。 */
    public static float unitsPerEm(PDFont font) {
        TrueTypeFont ttf = trueTypeFont(font);
        if (ttf != null) {
            try {
                // A missing header, or a value of 0 or below, is treated as absent; non-TrueType
                // fonts also get the 1000 fallback, which matches the 1000-unit glyph space PDF
                // uses for widths.
                if (ttf.getHeader() != null && ttf.getHeader().getUnitsPerEm() > 0) {
                    return ttf.getHeader().getUnitsPerEm();
                }
            } catch (IOException | RuntimeException e) {
                logger.debug("取 unitsPerEm 失败：{}", fontName(font), e);
            }
        }
        return 1000f;
    }

    // ---------------------------------------------------------------- 码 → Unicode

    /**
     * 把 PDF 字形码反查为 Unicode（经 {@link PDFont#toUnicode(int)}）。
     * 返回 null 表示字体无法映射，由调用方决定后续降级。
     */
    public static String toUnicode(PDFont font, int code) {
        try {
            // A runtime failure inside the font's own lookup becomes null, the same answer as a
            // code with no mapping.
            return font.toUnicode(code);
        } catch (RuntimeException e) {
            logger.debug("toUnicode 失败：{} code={}", fontName(font), code, e);
            return null;
        }
    }

    /**
     * ToUnicode 的降级兜底：用字形名反查 Unicode。 字形名由 {@link #glyphName} 提供，依次查
     * Adobe Glyph List、uniXXXX 约定、uXXXX 约定、单字符字形名。 解析不出返回 null。
     */
    public static String unicodeFromGlyphName(PDFont font, int code) {
        String gname = glyphName(font, code);
        // .notdef names the missing-glyph slot, so it and empty or absent names give no character.
        if (gname == null || gname.isEmpty() || ".notdef".equals(gname)) {
            return null;
        }
        // The standard list is tried first, so a name such as "A" resolves there. The conventions
        // below run only when the list could not be loaded or lacks the name.
        GlyphList gl = adobeGlyphList();
        if (gl != null) {
            String u = gl.toUnicode(gname);
            if (u != null) {
                return u;
            }
        }
        // uniXXXX(XXXX...) 约定
        if (gname.length() > 3 && gname.regionMatches(true, 0, "uni", 0, 3)) {
            // Hex digits are read in groups of four, each becoming one UTF-16 unit: "uni4E2D"
            // gives U+4E2D and "uni00410042" gives "AB". A tail shorter than four digits is
            // dropped, so "uni4E" yields no units and null. Any non-hex group makes the whole name
            // null, and the later rules are not tried.
            String hex = gname.substring(3);
            StringBuilder sb = new StringBuilder();
            try {
                for (int i = 0; i + 4 <= hex.length(); i += 4) {
                    sb.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return sb.length() == 0 ? null : sb.toString();
        }
        // uXXXX / UXXXX 约定
        if (gname.length() > 1 && (gname.charAt(0) == 'u' || gname.charAt(0) == 'U')) {
            // Everything after the first letter must parse as one hex code point, e.g. "u1F600"
            // gives the surrogate pair for U+1F600. Negative values or values past U+10FFFF make
            // Character.toChars throw IllegalArgumentException, the parent of
            // NumberFormatException, so both cases give null.
            String hex = gname.substring(1);
            try {
                int cp = Integer.parseInt(hex, 16);
                return new String(Character.toChars(cp));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // 单字符字形名直接当作字符
        if (gname.length() == 1) {
            return gname;
        }
        return null;
    }

    /**
     * 取 PDF 字形码对应的字形名（如 "uni4E2D"、".notdef"）。
     *
     * <ul>
     * <li>{@link PDSimpleFont}：经 {@link PDSimpleFont#getEncoding()} → {@link
     * Encoding#getName(int)}。</li>
     * <li>{@link PDType0Font}：取后代字体的 {@link PDCIDFont#getName()}。</li>
     * <li>其它 font：返回 null。</li>
     * </ul>
     *
     * <p>
     * 同一 (font, code) 的结果被缓存。
     *
     * @param font 当前字体
     * @param code PDF 字形码
     * @return 字形名（可能为 null）
     */
    public static String glyphName(PDFont font, int code) {
        // The inner ConcurrentHashMap cannot store null, so a missing or failed name is stored as
        // the empty string and turned back into null on a hit. Because of this, a failing lookup
        // is not retried on later calls for the same font and code.
        Map<Integer, String> cache = GLYPH_NAME_CACHE.computeIfAbsent(font,
                f -> new ConcurrentHashMap<>());
        String cached = cache.get(code);
        if (cached != null) {
            return cached.isEmpty() ? null : cached;
        }
        String name = null;
        try {
            name = glyphNameOfCode(font, code);
        } catch (IOException | RuntimeException e) {
            logger.debug("取字形名失败：{} code={}", fontName(font), code, e);
        }
        cache.put(code, name == null ? "" : name);
        return name;
    }

    /** 通过字体类型分发取字形名（不查缓存，由 {@link #glyphName} 包装补缓存）。 */
    private static String glyphNameOfCode(PDFont font, int code) throws IOException {
        // Simple fonts map a code through their Encoding, e.g. code 65 under StandardEncoding
        // gives "A"; a simple font without an Encoding gives null.
        if (font instanceof PDSimpleFont) {
            Encoding enc = ((PDSimpleFont) font).getEncoding();
            return enc == null ? null : enc.getName(code);
        }
        if (font instanceof PDType0Font) {
            PDCIDFont desc = ((PDType0Font) font).getDescendantFont();
            return desc == null ? null : desc.getName();
        }
        return null;
    }

    // ---------------------------------------------------------------- 字体名

    /**
     * 取字体名（供日志等使用），剥掉子集前缀"ABCDEF+"；取不到时用字体类的简单名。
     */
    public static String fontName(PDFont font) {
        // A null font gives a fixed placeholder, so log calls in catch blocks can pass any font.
        if (font == null) {
            return "unknown";
        }
        try {
            // A runtime failure or an empty name falls back to the class's simple name, e.g.
            // "PDType0Font".
            String name = font.getName();
            if (name != null && !name.isEmpty()) {
                return stripSubsetPrefix(name);
            }
        } catch (RuntimeException e) {
            logger.debug("取字体名失败", e);
        }
        return font.getClass().getSimpleName();
    }

    /**
     * 去掉 PDF 子集前缀"ABCDEF+"（6 位大写字母加 '+'）。
     */
    public static String stripSubsetPrefix(String name) {
        if (name == null) {
            return null;
        }
        // The length must exceed seven so something remains after the prefix: "ABCDEF+Foo" becomes
        // "Foo", while "ABCDEF+" alone, "abcdef+Foo" and "ABCDE+Foo" come back unchanged.
        if (name.length() > 7 && name.charAt(6) == '+' && name.substring(0, 6).matches("[A-Z]{6}")) {
            return name.substring(7);
        }
        return name;
    }

    // ---------------------------------------------------------------- 字形包围盒 / 度量

    /**
     * 取给定 glyph 索引在字体单位下的外接框 {@code [xMin, yMin, xMax, yMax]}。
     * 组合字形先按各部件变换后合并，否则取字形自身的包围盒。
     *
     * <p>
     * GID 为负、无字体程序、glyph 缺失或损坏一律返回 null，不抛异常。
     */
    public static float[] gidBBox(PDFont font, int gid) {
        // A -1 from codeToGid lands here and yields null without touching the font program.
        if (gid < 0) {
            return null;
        }
        TrueTypeFont ttf = trueTypeFont(font);
        if (ttf == null) {
            return null;
        }
        try {
            GlyphTable glyfTab = ttf.getGlyph();
            if (glyfTab == null) {
                return null;
            }
            // 组合字形自行展开部件计算；非组合字形走 fontbox 的包围盒
            Set<Integer> path = new HashSet<>();
            // The root glyph goes on the path first, so a component that points back to it is
            // skipped instead of recursing.
            path.add(gid);
            // compositeBBox returns null for a simple glyph, so a non-null answer means the glyph
            // was composite with at least one measurable part.
            float[] compositeBox = compositeBBox(ttf, glyfTab.getGlyph(gid), path);
            if (compositeBox != null) {
                return compositeBox;
            }
            // A simple glyph uses its own stored box in font units; a missing glyph entry or box
            // gives null.
            GlyphData g = glyfTab.getGlyph(gid);
            BoundingBox bb = g == null ? null : g.getBoundingBox();
            if (bb == null) {
                return null;
            }
            return new float[] { bb.getLowerLeftX(), bb.getLowerLeftY(), bb.getUpperRightX(),
                    bb.getUpperRightY() };
        } catch (IOException | RuntimeException e) {
            logger.debug("取字形包围盒失败：{} gid={}", fontName(font), gid, e);
            return null;
        }
    }

    /**
     * 组合字形的包围盒：逐部件取外接框，按部件的 2x2 缩放 + 平移变换后合并。
     * 非组合字形或无有效部件时返回 null。
     */
    private static float[] compositeBBox(TrueTypeFont ttf, GlyphData g) throws IOException {
        return compositeBBox(ttf, g, new HashSet<>());
    }

    /**
     * 同 {@link #compositeBBox(TrueTypeFont, GlyphData)}；path 为当前展开路径上的 glyph 索引，
     * 路径上已出现的部件不再展开。
     */
    private static float[] compositeBBox(TrueTypeFont ttf, GlyphData g, Set<Integer> path)
            throws IOException {
        if (g == null || g.getDescription() == null) {
            return null;
        }
        if (!(g.getDescription() instanceof GlyfCompositeDescript)) {
            return null;
        }
        GlyfCompositeDescript composite = (GlyfCompositeDescript) g.getDescription();
        // Bounds start inverted so the first transformed corner sets all four; if no component
        // contributes they stay inverted, which the check after the loop detects.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (GlyfCompositeComp comp : composite.getComponents()) {
            // 部件本身也可能是组合字形，经 gidBBoxRaw 递归展开
            int idx = comp.getGlyphIndex();
            // Negative indexes and indexes already on the current expansion path are skipped, so
            // self-referencing or cyclic composites end instead of recursing forever. A skipped or
            // unmeasurable part adds nothing.
            float[] sub = idx >= 0 && !path.contains(idx) ? gidBBoxRaw(ttf, idx, path) : null;
            if (sub == null) {
                continue;
            }
            // 4 个角点做变换(2x2 scale + translate),再取 min/max
            double[][] corners = {
                    { sub[0], sub[1] }, { sub[2], sub[1] },
                    { sub[0], sub[3] }, { sub[2], sub[3] }
            };
            // All four corners are transformed because, with rotation or skew, the new extremes
            // need not come from the old min and max corners. Example: box [0,0,500,700] with unit
            // scales and translate (100,-50) gives [100,-50,600,650]; with xScale=-1 it gives
            // [-400,-50,100,650].
            for (double[] pt : corners) {
                // Off-diagonal terms: scale10 feeds y into the new x, and scale01 feeds x into the
                // new y.
                double tx = comp.getXScale() * pt[0] + comp.getScale10() * pt[1]
                        + comp.getXTranslate();
                double ty = comp.getScale01() * pt[0] + comp.getYScale() * pt[1]
                        + comp.getYTranslate();
                minX = (float) Math.min(minX, tx);
                minY = (float) Math.min(minY, ty);
                maxX = (float) Math.max(maxX, tx);
                maxY = (float) Math.max(maxY, ty);
            }
        }
        // Still-inverted bounds mean no component produced a box, so gidBBox falls back to the
        // glyph's own box.
        if (minX > maxX || minY > maxY) {
            return null;
        }
        return new float[] { minX, minY, maxX, maxY };
    }

    /**
     * 部件字形的包围盒：组合字形走 compositeBBox，否则取字形自身的包围盒。
     */
    private static float[] gidBBoxRaw(TrueTypeFont ttf, int gid) throws IOException {
        return gidBBoxRaw(ttf, gid, new HashSet<>());
    }

    /**
     * Measures one component, recursing through compositeBBox when the component is itself
     * composite; path is the chain of glyph indexes now being expanded, not a visited set.
     */
    private static float[] gidBBoxRaw(TrueTypeFont ttf, int gid, Set<Integer> path)
            throws IOException {
        // A false result from add means this index is already an ancestor in the chain, a cycle,
        // so it contributes nothing.
        if (!path.add(gid)) {
            return null;
        }
        try {
            GlyphData g = ttf.getGlyph().getGlyph(gid);
            if (g == null || g.getDescription() == null) {
                return null;
            }
            float[] r = compositeBBox(ttf, g, path);
            if (r != null) {
                return r;
            }
            return simpleBBox(g);
        } finally {
            // Removal on exit, including after an exception, keeps the set limited to the current
            // chain, so one accent used by two sibling components is measured both times.
            path.remove(gid);
        }
    }

    /**
     * Copies fontbox's box into the [xMin, yMin, xMax, yMax] order that every box method here
     * returns.
     */
    private static float[] simpleBBox(GlyphData g) {
        BoundingBox bb = g.getBoundingBox();
        if (bb == null) {
            return null;
        }
        return new float[] { bb.getLowerLeftX(), bb.getLowerLeftY(), bb.getUpperRightX(),
                bb.getUpperRightY() };
    }

    /**
     * 取字体的垂直度量 {@code [ascent, descent]}（descent 为负）。
     *
     * <p>
     * 优先级：hhea（Ascender/Descender）→ OS/2（sTypoAscender/sTypoDescender）→
     * unitsPerEm 兜底（ascent=upem，descent=-upem）。
     *
     * <p>
     * ascent/descent 单位均与 unitsPerEm 一致。
     *
     * @param font PDFont
     * @return float[2]：{ascent, descent}（descent 为负）
     */
    public static float[] verticalMetrics(PDFont font) {
        TrueTypeFont ttf = trueTypeFont(font);
        if (ttf != null) {
            try {
                HorizontalHeaderTable hhea = ttf.getHorizontalHeader();
                // An ascender of 0 counts as unset and moves the lookup on to OS/2; the descender
                // is returned as stored, without a sign check.
                if (hhea != null && hhea.getAscender() != 0) {
                    return new float[] { hhea.getAscender(), hhea.getDescender() };
                }
                OS2WindowsMetricsTable os2 = ttf.getOS2Windows();
                if (os2 != null && os2.getTypoAscender() != 0) {
                    return new float[] { os2.getTypoAscender(), os2.getTypoDescender() };
                }
            } catch (IOException | RuntimeException e) {
                logger.debug("取字体垂直度量失败：{}", fontName(font), e);
            }
        }
        // The fallback also covers non-TrueType fonts: with the 1000 default this gives [1000,
        // -1000], and with unitsPerEm 2048 it gives [2048, -2048].
        float upem = unitsPerEm(font);
        return new float[] { upem, -upem };
    }

    // ---------------------------------------------------------------- 内部

    /** 懒加载 AdobeGlyphList；调用 {@link GlyphList#getAdobeGlyphList()} 失败时返回 null。 */
    private static GlyphList adobeGlyphList() {
        // Double-checked locking: the volatile read lets callers skip the lock once the list is
        // loaded, and the second null check inside the lock stops two threads from both loading
        // it.
        GlyphList gl = GLYPH_LIST;
        if (gl != null) {
            return gl;
        }
        synchronized (PdfFontHelper.class) {
            if (GLYPH_LIST == null) {
                try {
                    // On failure the field stays null, so each later call takes the lock and tries
                    // again, logging a warning each time.
                    GLYPH_LIST = GlyphList.getAdobeGlyphList();
                } catch (RuntimeException e) {
                    logger.warn("Adobe Glyph List 加载失败，缺 ToUnicode 时将只按 uniXXXX 规则反查", e);
                    GLYPH_LIST = null;
                }
            }
            return GLYPH_LIST;
        }
    }
}
