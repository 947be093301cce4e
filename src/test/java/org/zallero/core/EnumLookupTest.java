/*
 * Checks the string lookups of several document-model enums. Accepted spellings map to constants,
 * a null Rule gives NonZero, and unlisted values throw.
 */
package org.zallero.core;

import org.junit.jupiter.api.Test;
import org.zallero.core.graph.pathObj.Rule;
import org.zallero.core.pageDescription.color.color.Extend;
import org.zallero.core.pageDescription.drawParam.LineCapType;
import org.zallero.core.pageDescription.drawParam.LineJoinType;
import org.zallero.core.text.text.Direction;
import org.zallero.core.text.text.Weight;

import static org.junit.jupiter.api.Assertions.*;

class EnumLookupTest {

    @Test
    void parsesStandardSpellings() {
        assertEquals(Rule.Even_Odd, Rule.getInstance("Even-Odd"));
        assertEquals(Rule.NonZero, Rule.getInstance(null));
        assertEquals(Extend._0, Extend.getInstance("0"));
        assertEquals(Extend._1, Extend.getInstance("1"));
        assertEquals(Extend._2, Extend.getInstance("2"));
        assertEquals(Extend._3, Extend.getInstance("3"));
        assertEquals(Direction._90, Direction.getInstance("90"));
        // This only requires that toString parses as the number 270, whether or not it is written
        // with a decimal part.
        assertEquals(270.0, Double.parseDouble(Direction.getInstance("270").toString()));
        assertEquals(700, Weight.getInstance("700").getWeight());
        // Weight accepts only listed values such as 700, so 750 throws instead of rounding to the
        // nearest one.
        assertThrows(RuntimeException.class, () -> Weight.getInstance("750"));

        // Constant names are upper-cased before comparing, so these checks hold whatever case the
        // enum constants use.
        assertEquals("SQUARE", LineCapType.getInstance("Square").name().toUpperCase());
        assertEquals("BUTT", LineCapType.getInstance("Butt").name().toUpperCase());
        assertEquals("BEVEL", LineJoinType.getInstance("Bevel").name().toUpperCase());
        assertEquals("MITER", LineJoinType.getInstance("Miter").name().toUpperCase());
        assertThrows(RuntimeException.class, () -> LineCapType.getInstance("Flat"));
        assertThrows(RuntimeException.class, () -> LineJoinType.getInstance("Sharp"));
    }
}
