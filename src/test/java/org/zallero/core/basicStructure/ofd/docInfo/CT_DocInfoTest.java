/*
 * Checks how CT_DocInfo reads its CreationDate and ModDate children as LocalDate values.
 * Surrounding whitespace and a trailing zone offset such as +08:00 are accepted and dropped. A
 * slash-separated date makes the getter throw, and a missing element gives null.
 */
package org.zallero.core.basicStructure.ofd.docInfo;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import static org.junit.jupiter.api.Assertions.*;

class CT_DocInfoTest {

    @Test
    void parsesXsDatesAndRejectsMalformed() throws Exception {
        CT_DocInfo info = new CT_DocInfo(DocumentHelper.parseText("<DocInfo xmlns='http://www.ofdspec.org/2016'>"
                + "<CreationDate> 2020-01-31 </CreationDate><ModDate>2020-02-01+08:00</ModDate></DocInfo>").getRootElement());
        assertEquals(LocalDate.of(2020, 1, 31), info.getCreationDate());
        assertEquals(LocalDate.of(2020, 2, 1), info.getModDate());

        CT_DocInfo bad = new CT_DocInfo(DocumentHelper.parseText("<DocInfo xmlns='http://www.ofdspec.org/2016'>"
                + "<CreationDate>2020/01/31</CreationDate></DocInfo>").getRootElement());
        // Parsing happens in the getter, not the constructor, so the malformed document still
        // builds and fails only when the date is read.
        assertThrows(DateTimeParseException.class, bad::getCreationDate);
        assertNull(bad.getModDate());
    }
}
