/*
 * Round-trips OFD abbreviated path data. parse splits the text into operator/value pairs (OptVal),
 * AbbreviatedData prints those pairs back unchanged, and its builder methods produce the same text
 * form.
 */
package org.zallero.core.graph.pathObj;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AbbreviatedDataTest {

    @Test
    void parsesOperatorsAndWritesThemBack() {
        List<OptVal> ops = AbbreviatedData.parse("M 0 0 L 10.5 -2 A 5 5 0 1 0 20 0 B 1 2 3 4 5 6 Q 1 1 2 2 CM 1 C");
        assertEquals(7, ops.size());
        assertEquals("M", ops.get(0).opt);
        assertArrayEquals(new double[]{10.5, -2}, ops.get(1).getValues());
        // The arc operator A carries seven numbers, while the closing C carries none.
        assertEquals(7, ops.get(2).getValues().length);
        // CM is kept as one two-letter operator and is not split into C and M.
        assertEquals("CM", ops.get(5).opt);
        assertEquals(0, ops.get(6).getValues().length);
        assertEquals("M 0 0 L 10.5 -2 A 5 5 0 1 0 20 0 B 1 2 3 4 5 6 Q 1 1 2 2 CM 1 C",
                new AbbreviatedData(ops).getText());
        assertEquals("M 0 0 L 3 0 C",
                new AbbreviatedData().moveTo(0, 0).lineTo(3.0, 0).C().getText());
        assertEquals(3, new AbbreviatedData().moveTo(1, 2).lineTo(3, 4).C().getRawOptVal().size());

        // Numbers that appear before any operator are rejected.
        assertThrows(RuntimeException.class, () -> AbbreviatedData.parse("10 20 L 1 1"));
        // filling pads a short array with trailing zeros up to the requested length, and treats
        // null as empty.
        assertArrayEquals(new double[]{1, 0, 0}, OptVal.filling(new double[]{1}, 3));
        assertArrayEquals(new double[]{0, 0}, OptVal.filling(null, 2));
    }
}
