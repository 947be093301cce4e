/*
 * Fixes the text forms of the basic OFD value types. It covers ST_Array tokenising and number
 * printing, ST_Box four-number parsing, ST_Loc path joining and normalisation, and the bare-number
 * output of ST_ID and ST_RefID.
 */
package org.zallero.core.basicType;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class BasicTypeTest {

    @Test
    void arrayKeepsRawTokensAndPrintsIntegersPlain() {
        ST_Array dx = ST_Array.getInstance(" 1.5\tg 3  2 x ");
        assertEquals(Arrays.asList("1.5", "g", "3", "2", "x"), dx.getArray());
        assertArrayEquals(new Double[]{1.5, null, 3.0, 2.0, null}, dx.toDouble());
        assertEquals("1.5 g 3 2 x", dx.toString());
        // Input made only of whitespace yields no array at all rather than an empty one.
        assertNull(ST_Array.getInstance("  "));

        assertEquals("3 40 7", new ST_Array((Object[]) new Integer[]{3, 40, 7}).toString());
        // Whole doubles print without ".0", and mixed Integer and Double arguments are accepted in
        // one array.
        assertEquals("1 0 0.5 -2", new ST_Array(1.0, 0, 0.5, -2.0).toString());
        assertEquals(0.5, new ST_Array(1.0, 0.5).get(1));
    }

    @Test
    void boxParsesAndPrints() {
        ST_Box box = ST_Box.getInstance("10 20.5 210 297");
        assertEquals(20.5, box.getTopLeftY());
        assertEquals(297.0, box.getHeight());
        assertEquals("10 20.5 210 297", box.toString());
        // A three-number box still parses, and the missing height comes back as null rather than
        // causing an error.
        assertNull(ST_Box.getInstance("0 0 210").getHeight());
        assertEquals("0 0 1.25 0", new ST_Box(0, 0, 1.25, 0).toString());
    }

    @Test
    void locResolution() {
        ST_Loc docRoot = new ST_Loc("Doc_0/Document.xml");
        // Joining an ST_Loc onto Doc_0/Document.xml replaces the file name, while the String
        // overload on Doc_0/Res appends a segment.
        assertEquals("Doc_0/PublicRes.xml", docRoot.cat(new ST_Loc("PublicRes.xml")).getLoc());
        assertEquals("Doc_0/Res/img.png", new ST_Loc("Doc_0/Res").cat("img.png").getLoc());
        assertEquals("/Doc_0/Res/a.png", new ST_Loc("/Doc_0/PublicRes.xml").parentLoc().cat("Res")
                .cat("./a.png").getLoc());
        assertEquals("/Pages/p.xml", docRoot.cat("/Pages/p.xml").getLoc());
        // ".." climbs from Doc_0 to the root, the doubled slash and "./" collapse, and the result
        // is Doc_1/x.xml.
        assertEquals("Doc_1/x.xml", docRoot.cat("..//Doc_1/./x.xml").getLoc());
        assertEquals("", new ST_Loc("OFD.xml").parentLoc().getLoc());
        assertEquals("image_3.png", new ST_Loc("/Doc_0/Res/image_3.png").getFileName());
        // A location ending in a slash has no file name.
        assertNull(new ST_Loc("Doc_0/").getFileName());
    }

    @Test
    void idAndRefPrintBareNumber() {
        ST_ID id = ST_ID.getInstance(" 12 ");
        assertEquals("12", id.toString());
        ST_RefID ref = ST_RefID.getInstance("12");
        assertEquals(id.toString(), ref.toString());
        assertEquals(id.toString(), id.ref().toString());
        assertEquals(12L, ref.getRefId().getId());
        // The F prefix is not numeric, so the failure surfaces as a runtime exception only when
        // getRefId resolves the value.
        assertThrows(RuntimeException.class, () -> ST_RefID.getInstance("F12").getRefId());
    }
}
