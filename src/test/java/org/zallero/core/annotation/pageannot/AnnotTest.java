/*
 * Covers reading and writing Annot. The first test checks attribute defaults when Type or Visible
 * are missing or odd. The second builds an Annot with setters, writes it through PageAnnot and
 * parses it again, then checks child order, namespaces and values. It also gives a Document an
 * Annotations location to see where that child is inserted.
 */
package org.zallero.core.annotation.pageannot;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.junit.jupiter.api.Test;
import org.zallero.core.basicStructure.doc.Document;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.basicType.ST_Loc;

import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

class AnnotTest {

    @Test
    void typeAndVisibleDefaults() throws Exception {
        Element raw = DocumentHelper.parseText("<r xmlns='http://www.ofdspec.org/2016'>"
                + "<Annot Type='Link' Visible='false'/><Annot/><Annot Type='Odd' Visible='1'/></r>").getRootElement();
        Annot link = new Annot(raw.elements().get(0));
        Annot bare = new Annot(raw.elements().get(1));
        Annot odd = new Annot(raw.elements().get(2));
        // Visible='false' reads as false, while a missing Visible and the value '1' both read as
        // true; an unknown Type gives null.
        assertEquals(AnnotType.Link, link.getType());
        assertEquals(Boolean.FALSE, link.getVisible());
        assertNull(bare.getType());
        assertEquals(Boolean.TRUE, bare.getVisible());
        assertNull(odd.getType());
        assertEquals(Boolean.TRUE, odd.getVisible());
    }

    @Test
    void writesStandardOrderAndReadsBack() throws Exception {
        Annot annot = new Annot().setID(new ST_ID(5)).setType(AnnotType.Watermark);
        annot.setAppearance(new Appearance(new ST_Box(1, 2, 30, 40)));
        annot.addParameter("Step", "10 20").addParameter("Rotate", "0");
        PageAnnot pageAnnot = new PageAnnot().addAnnot(annot);
        Document doc = new Document(DocumentHelper.parseText("<ofd:Document xmlns:ofd='http://www.ofdspec.org/2016'>"
                + "<ofd:CommonData/><ofd:Attachments>A.xml</ofd:Attachments></ofd:Document>").getRootElement());
        doc.setAnnotations(new ST_Loc("Annots/Annotations.xml"));

        StringWriter out = new StringWriter();
        new XMLWriter(out).write(pageAnnot);
        Element back = DocumentHelper.parseText(out.toString()).getRootElement();
        assertEquals("http://www.ofdspec.org/2016", back.getNamespaceURI());
        Annot read = new Annot(back.elements().get(0));
        // Parameters comes before Appearance even though the appearance was set first, so children
        // are placed in a fixed order, not in call order.
        assertEquals("Parameters", read.elements().get(0).getName());
        assertEquals("Appearance", read.elements().get(1).getName());
        // The ID attribute is written without a namespace, while the elements carry the document
        // namespace.
        assertEquals("", read.attribute("ID").getNamespaceURI());
        assertEquals("5", read.getID().toString());
        assertEquals(AnnotType.Watermark, read.getType());
        assertEquals(30.0, read.getAppearance().getBoundary().getWidth());
        // Annotations lands at index 1, after CommonData and before the existing Attachments,
        // instead of being appended at the end.
        assertEquals("Annotations", doc.elements().get(1).getName());
        assertEquals("Annots/Annotations.xml", doc.elements().get(1).getText());
    }
}
