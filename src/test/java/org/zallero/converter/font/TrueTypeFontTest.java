/*
 * Exercises the font layer against a TrueType file read from a fixed system path, so every test
 * but the CMap one needs that file installed. A parsed TrueTypeFont feeds FontMetrics,
 * FontDescriptor and GlyphIndexProvider, EmbeddedFontData cuts one face out of a collection, and
 * ToUnicodeCMap turns glyph-to-code-point pairs into CMap text.
 */
package org.zallero.converter.font;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TrueTypeFontTest {

    private static byte[] dejaVu() throws IOException {
        return Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
    }

    @Test
    void metricsAreInThousandthsAndZeroPastTheLastGlyph() throws IOException {
        TrueTypeFont font = new TrueTypeFont().parse(dejaVu());
        FontMetrics m = FontMetrics.of(font);
        int n = font.getNumGlyphs();
        assertEquals("DejaVu Sans", font.fontFamily);
        assertTrue(m.hasAdvanceWidth());
        // 'A' = GID 36，1401/2048 em；最后一个字形沿用最后一项 hMetric
        assertEquals(684.08, m.getAdvanceWidth(36), 0.01);
        assertTrue(m.getAdvanceWidth(n - 1) > 0);
        // Glyph ids at or past the glyph count, and negative ids, give 0 instead of throwing.
        assertEquals(0f, m.getAdvanceWidth(n));
        assertEquals(0f, m.getAdvanceWidth(-1));
        assertTrue(m.getAscent() > 0);
        assertTrue(m.getDescent() < 0);

        FontDescriptor d = FontDescriptor.of(font, EmbeddedFontData.of(dejaVu(), 0));
        assertTrue(d.getRenamedPostScriptName().matches("[A-Z]{6}\\+DejaVuSans"));
        assertEquals(FontDescriptor.GlyphFormat.TRUE_TYPE, d.getGlyphFormat());
        assertEquals(-1020.5, d.getFontBBox()[0], 0.1);
    }

    @Test
    void selectsPreferredGlyphThenCmapThenSubstitutes() throws IOException {
        GlyphIndexProvider p = new GlyphIndexProvider(new TrueTypeFont().parse(dejaVu()));
        assertTrue(p.hasUnicodeCmap());
        // An in-range preferred id wins over the cmap, while -1 or an id past the glyph count
        // falls back to the cmap lookup, giving 36 for 'A'.
        assertEquals(10, p.resolve(10, 'A').getGlyphId(0));
        assertEquals(36, p.resolve(-1, 'A').getGlyphId(0));
        assertEquals(36, p.resolve(99999, 'A').getGlyphId(0));
        // U+1D538 只在全平面 cmap 子表中
        assertTrue(p.resolve(-1, 0x1D538).getGlyphId(0) > 0);
        GlyphIndexProvider.GlyphSelection missing = p.resolve(-1, 0x4E2D);
        assertTrue(missing.isSubstituted());
        // An unmapped code point is flagged as substituted, and getGlyphId returns the fallback
        // passed in.
        assertEquals(7, missing.getGlyphId(7));
    }

    @Test
    void extractsOneFaceOfACollection() throws IOException {
        byte[] face = dejaVu();
        // 两个相同字体组成的 TTC：表偏移改为相对集合文件
        ByteBuffer ttc = ByteBuffer.allocate(20 + 2 * face.length);
        // The header holds the tag, the version, a face count of 2, then face offsets at bytes 12
        // and 16, so face 0 starts at byte 20.
        ttc.put("ttcf".getBytes(StandardCharsets.ISO_8859_1)).putInt(0x10000).putInt(2);
        for (int i = 0; i < 2; i++) {
            int base = 20 + i * face.length;
            ttc.putInt(12 + 4 * i, base);
            ByteBuffer copy = ByteBuffer.wrap(face.clone());
            // Table records start at byte 12 and are 16 bytes long, with the offset field 8 bytes
            // in, hence 20 + 16*t; byte 4 holds the unsigned table count.
            for (int t = 0; t < (copy.getShort(4) & 0xFFFF); t++) {
                copy.putInt(20 + 16 * t, copy.getInt(20 + 16 * t) + base);
            }
            ttc.position(base);
            ttc.put(copy.array());
        }
        byte[] second = EmbeddedFontData.of(ttc.array(), 1).getData();
        assertEquals(new TrueTypeFont().parse(face).getNumGlyphs(),
                new TrueTypeFont().parse(second).getNumGlyphs());
        // Index 2 is past the face count, a 100-byte prefix is truncated, and parse rejects the
        // raw collection; a plain font comes back as the same array whatever index is asked for.
        assertThrows(IOException.class, () -> EmbeddedFontData.of(ttc.array(), 2));
        assertThrows(IOException.class, () -> EmbeddedFontData.of(Arrays.copyOf(ttc.array(), 100), 0));
        assertThrows(IOException.class, () -> new TrueTypeFont().parse(ttc.array()));
        assertSame(face, EmbeddedFontData.of(face, 3).getData());
    }

    @Test
    void toUnicodeCMapIsAsciiWithBlocksOfAtMostHundred() {
        ToUnicodeCMap cmap = new ToUnicodeCMap("宋体", null);
        // Adding gids in descending order checks that the output is sorted ascending; the 250
        // entries plus gid 300 give 251, split into blocks of 100, 100 and 51.
        for (int gid = 250; gid > 0; gid--) {
            cmap.add(gid, new int[]{'a'});
        }
        cmap.add(300, new int[]{0x1F600});
        cmap.setCodeBytes(2);
        String text = cmap.toCMapText();
        assertTrue(StandardCharsets.US_ASCII.newEncoder().canEncode(text));
        assertTrue(text.contains("<0000> <FFFF>"));
        // With two code bytes, gid 300 is written as <012C>, and U+1F600 lies beyond the BMP, so
        // it is written as a surrogate pair.
        assertTrue(text.contains("<012C> <D83DDE00>"));
        assertTrue(text.indexOf("<0001> <0061>") < text.indexOf("<00FA> <0061>"));
        assertEquals(Arrays.asList("100", "100", "51"), Arrays.stream(text.split("\n"))
                .filter(l -> l.endsWith("beginbfchar")).map(l -> l.split(" ")[0]).collect(Collectors.toList()));
        assertEquals(3, text.split("endbfchar").length - 1);
        assertEquals(251, cmap.size());
    }
}
