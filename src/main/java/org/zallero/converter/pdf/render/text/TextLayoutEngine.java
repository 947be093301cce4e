/*
 * Turns a text element into positioned glyphs for a font engine. For each text code run, layout
 * unescapes the content and picks a start corner of the boundary from the character direction. It
 * then steps through the code points, using a per-run index of CGTransforms to decide whether each
 * point emits a glyph, which explicit glyph IDs it carries, and whether its Delta is applied or
 * replaced by a nominal step along the reading direction. After each run, a second pass rewrites
 * the advance of every non-shared glyph as its distance to the next non-shared glyph. The warnings
 * list is passed into the result, but nothing is added to it here.
 */
package org.zallero.converter.pdf.render.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文本图元 → 字形布局转换引擎：处理 {@code Delta/CGTransform}，
 * 输出 {@link TextLayout} 供字体引擎逐字形填充。与引擎无关。
 *
 * <p>要点：
 * <ul>
 *   <li><b>显式字形</b>：CGTransform/Glyphs 给出的字形 ID 记入 PlacedGlyph 的显式字形 ID；
 *       无显式字形 → -1，由字体按码点取字形。</li>
 *   <li><b>逐字字形</b>：每个码点一个字形块；一个码点对应多个字形时，后续字形标记为共享。</li>
 *   <li><b>位移</b>：后一字位置 = 前一字位置 + Delta；跳过位置且 Delta 为 0 时沿阅读方向前进。</li>
 *   <li><b>CGTransform</b>：[CodePosition, CodeCount, Glyphs]。</li>
 *   <li>特判：{@code ¤}（char164） → 无码点。</li>
 * </ul>
 */
public final class TextLayoutEngine {

    /**
     * 把 {@link OfdText} 转为 {@link TextLayout}。
     *
     * @param text             文本图元
     * @param nominalAdvanceMm 名义字宽（OFD mm），末字无后续字可量间距时使用
     */
    public TextLayout layout(OfdText text, double nominalAdvanceMm) {
        if (text == null) {
            throw new IllegalArgumentException("文字图元（text）不能为空");
        }
        // Glyphs from all runs collect in one list; segStart below marks where the current run
        // begins, so the advance pass rewrites only this run's glyphs.
        List<TextLayout.PlacedGlyph> glyphs = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // This clamped value feeds the initial advances and the reading-direction steps. The
        // last-glyph fallback in the advance pass reads nominalAdvanceMm directly, but a
        // non-positive value there fails the len > 0 test, so that glyph keeps this clamped 0.
        double advance = nominalAdvanceMm > 0 ? nominalAdvanceMm : 0.0; // 非正值按 0 处理
        OfdBox boundary = text.getBoundary() == null ? new OfdBox(0.0, 0.0, 0.0, 0.0) : text.getBoundary();

        for (TextCodeRun tc : text.getTextCodes()) {
            String content = unescape(tc.getText()); // 还原 XML 实体与四位十六进制转义
            if (content.isEmpty()) {
                continue;
            }
            // Every run starts from the same boundary corner, and its X and Y are offsets from
            // that corner, not from where the previous run ended.
            double[] origin = startOrigin(text, boundary);
            double cx = origin[0] + tc.getX();
            double cy = origin[1] + tc.getY();
            Map<Integer, CgTransform> cgIndex = indexTransforms(tc.getCgTransforms());

            int codePointIndex = 0;   // 码点位置（CodePosition 寻址用）
            int charIndex = 0;        // 第几个输出的字（Delta 寻址用）
            int segStart = glyphs.size(); // 本串字形起点（量间距用）
            // p moves by UTF-16 units while codePointIndex moves by code points, so a surrogate
            // pair counts as one position for CodePosition addressing.
            int p = 0;
            while (p < content.length()) {
                int cp = content.codePointAt(p);
                int charLen = Character.charCount(cp);
                String codeText = content.substring(p, p + charLen);
                p += charLen;

                CgTransform cg = findTransform(cgIndex, codePointIndex);
                // 多个码点共用少量字形时，首字之后的码点不累加 Delta
                boolean skipDelta = cg != null && isSkipPosition(cg, codePointIndex);
                // Example: CodePosition 4, CodeCount 3, one glyph. Position 4 emits the glyph;
                // positions 5 and 6 emit nothing and leave charIndex unchanged, so the next Delta
                // lookup continues at the following emitted character.
                if (cg != null && cg.getGlyphs().size() == 1 && cg.getCodeCount() > 1
                        && codePointIndex > cg.getCodePosition()) {
                    codePointIndex++;
                    continue; // 多码点共用单个字形：首字之后的码点不单独出字形
                }

                // 第一个字不前进，其余字使用 Delta 寻址
                if (charIndex > 0) {
                    double dx = skipDelta ? 0 : tc.getDeltaX().deltaAt(charIndex);
                    double dy = skipDelta ? 0 : tc.getDeltaY().deltaAt(charIndex);
                    cx += dx;
                    cy += dy;
                    // Because skipDelta forces dx and dy to 0, this branch runs at every emitted
                    // skip position and moves the pen by the clamped nominal advance instead of
                    // the run's Delta.
                    if (skipDelta && dx == 0 && dy == 0) {
                        double[] next = advanceAlongReading(text, new double[]{cx, cy}, advance);
                        cx = next[0];
                        cy = next[1];
                    }
                }
                // 首个字形带文本与码点；同一码点的其余显式字形只共享位置
                int[] gids = explicitGlyphs(cg, codePointIndex);
                // Glyphs without an explicit ID carry -1 and the clamped advance. A ¤ gets an
                // empty code point array, so the font engine has nothing to look up for it.
                if (gids.length == 0) {
                    // 无显式字形：按码点取字形
                    glyphs.add(new TextLayout.PlacedGlyph(codeText, lookupCodePoints(codeText, cp),
                            -1, cx, cy, advance, false));
                } else {
                    for (int i = 0; i < gids.length; i++) {
                        if (i == 0) {
                            glyphs.add(new TextLayout.PlacedGlyph(codeText, new int[]{cp}, gids[i],
                                    cx, cy, advance, false));
                        } else {
                            // 共享字形：不带文本与码点
                            glyphs.add(new TextLayout.PlacedGlyph("", new int[0], gids[i],
                                    cx, cy, 0, true));
                        }
                    }
                }
                codePointIndex++;
                charIndex++;
            }
            // 每个非共享字形的前进量取到下一个非共享字形的距离；末字用名义字宽
            for (int gi = segStart; gi < glyphs.size(); gi++) {
                TextLayout.PlacedGlyph g = glyphs.get(gi);
                if (!g.isShared()) {
                    double len = nominalAdvanceMm;
                    // The search runs to the end of the list, which from segStart on holds only
                    // this run's glyphs, so a run's last non-shared glyph falls back to the
                    // nominal width. Example: glyphs at (0, 0) and (3, 4) give the first one an
                    // advance of hypot(3, 4) = 5.
                    for (int j = gi + 1; j < glyphs.size(); j++) {
                        TextLayout.PlacedGlyph gj = glyphs.get(j);
                        if (!gj.isShared()) {
                            len = Math.hypot(gj.getX() - g.getX(), gj.getY() - g.getY());
                            break;
                        }
                    }
                    // A glyph is replaced only when the length is positive and differs from its
                    // current advance; a next glyph at the same position gives 0, so the old
                    // advance is kept.
                    if (len > 0 && len != g.getAdvanceMm()) {
                        glyphs.set(gi, new TextLayout.PlacedGlyph(g.getText(), g.getCodePoints(),
                                g.getExplicitGlyphId(), g.getX(), g.getY(), len, false));
                    }
                }
            }
        }
        return new TextLayout(glyphs, warnings);
    }


    // ---------------- 内部 helpers ----------------

    /** 无显式字形时的码点；{@code ¤} 不带码点。 */
    private static int[] lookupCodePoints(String codeText, int codePoint) {
        return "¤".equals(codeText) ? new int[0] : new int[]{codePoint};
    }

    /** 按字符方向取边界上的起点角。依赖 unit=mm。 */
    double[] startOrigin(OfdText text, OfdBox b) {
        // Directions are compared exactly, so 0 and any value other than 90, 180 or 270 use the
        // top-left corner.
        double direction = text.getCharDirectionDeg();
        double x;
        double y;
        if (direction == 90) {
            // 右上角
            x = b.getX() + b.getWidth();
            y = b.getY();
        } else if (direction == 180) {
            // 右下角
            x = b.getX() + b.getWidth();
            y = b.getY() + b.getHeight();
        } else if (direction == 270) {
            // 左下角
            x = b.getX();
            y = b.getY() + b.getHeight();
        } else {
            // 左上角
            x = b.getX();
            y = b.getY();
        }
        return new double[]{x, y};
    }

    /** 沿阅读方向前进：0 向右、90 向下、180 向左、270 向上。 */
    private static double[] advanceAlongReading(OfdText text, double[] cur, double charAdvanceMm) {
        // Any other reading direction steps right. 90 adds to Y because Y grows downward here.
        double rd = text.getReadDirectionDeg();
        if (rd == 90) {
            return new double[]{cur[0], cur[1] + charAdvanceMm};
        }
        if (rd == 180) {
            return new double[]{cur[0] - charAdvanceMm, cur[1]};
        }
        if (rd == 270) {
            return new double[]{cur[0], cur[1] - charAdvanceMm};
        }
        return new double[]{cur[0] + charAdvanceMm, cur[1]};
    }

    /**
     * 码点位置 → CGTransform 索引：每个 CGTransform 覆盖的 [CodePosition, +CodeCount) 各位置都建索引。
     */
    private static Map<Integer, CgTransform> indexTransforms(List<CgTransform> transforms) {
        // Example: CodePosition 2 with CodeCount 3 maps keys 2, 3 and 4. A CodeCount of 0 or less
        // adds no keys, so that transform is never found.
        Map<Integer, CgTransform> map = new HashMap<>(transforms.size() * 2);
        for (CgTransform t : transforms) {
            for (int i = 0; i < t.getCodeCount(); i++) {
                // putIfAbsent：重叠位置保留先出现者
                map.putIfAbsent(t.getCodePosition() + i, t);
            }
        }
        return map;
    }

    /** 按码点位置查所属 CGTransform；无则 null。 */
    private static CgTransform findTransform(Map<Integer, CgTransform> index,
                                             int codePointIndex) {
        return index.get(codePointIndex);
    }

    /**
     * 是否为跳过位置：字形数少于码点数，且该码点位于变换范围内首字之后。
     */
    private static boolean isSkipPosition(CgTransform cg, int codePointIndex) {
        // This compares the declared GlyphCount, whereas layout and explicitGlyphs check the size
        // of the Glyphs list.
        return cg.getGlyphCount() < cg.getCodeCount()
                && cg.contains(codePointIndex) && codePointIndex > cg.getCodePosition();
    }

    /**
     * 本码点的显式字形 ID：按本位置相对 CodePosition 的偏移映射。
     * 码点数与字形数相等时一一对应；单个字形只给首字；多个字形全部给首字。
     */
    private static int[] explicitGlyphs(CgTransform cg, int codePointIndex) {
        if (cg == null || cg.getGlyphs().isEmpty()) {
            return new int[0];
        }
        List<Integer> glyphs = cg.getGlyphs();
        int codeCount = cg.getCodeCount();
        // Example with CodePosition 3: CodeCount 2 and Glyphs [7, 9] give position 3 → [7] and
        // position 4 → [9]. CodeCount 1 with [7, 9] gives position 3 → [7, 9], and the 9 becomes a
        // shared glyph. CodeCount 3 with [7, 9] gives [7, 9] at 3 and nothing at 4 or 5.
        int offset = codePointIndex - cg.getCodePosition();
        if (offset < 0) {
            return new int[0];
        }
        if (codeCount == glyphs.size()) {// 一一对应
            return offset < glyphs.size() ? new int[]{glyphs.get(offset)} : new int[0];
        }
        if (glyphs.size() == 1) {// 多码点对一个字形
            return offset == 0 ? new int[]{glyphs.get(0)} : new int[0];
        }
        if (offset == 0) {// 其余情况：全部字形给首字
            int[] all = new int[glyphs.size()];
            for (int i = 0; i < all.length; i++) {
                all[i] = glyphs.get(i);
            }
            return all;
        }
        return new int[0];
    }

    /**
     * 还原 XML 实体、去掉换行，并把反斜杠后跟的四位十六进制转义还原为字符；无法解析的转义原样保留。
     */
    static String unescape(String escaped) {
        if (escaped == null || escaped.isEmpty()) {
            return "";
        }
        // &amp; is replaced after &lt; and &gt;, so "&amp;lt;" becomes the literal text "&lt;"
        // rather than "<".
        String str = escaped.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .replace("&nbsp;", " ").replace("&quot;", "\"").replace("&copy;", "©")
                .replace("&apos;", "'")
                .replace("\n", "");
        // Only "\n" is removed; "\r" stays. Strings without a backslash return here and skip the
        // escape scan.
        if (str.indexOf('\\') < 0) {
            return str;
        }
        StringBuilder builder = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // The test i + 4 < length ensures four characters follow the backslash; a backslash
            // closer to the end is copied as is. Example: "\4e2d" becomes U+4E2D and the loop
            // skips the four digits, while "\zz12" fails parsing, so the backslash is kept and the
            // scan resumes at 'z'.
            if (c == '\\' && i + 4 < str.length()) {
                try {
                    int code = Integer.parseInt(str.substring(i + 1, i + 5), 16);
                    builder.append((char) code);
                    i += 4;
                    continue;
                } catch (final NumberFormatException ignore) {
                    // 非十六进制：按普通字符保留
                }
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
