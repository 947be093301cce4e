/*
 * Tests the page-block model in both directions. For reading, a parsed Layer element goes to
 * CT_Layer, whose getPageBlocks maps each child by element name to TextObject, PathObject,
 * ImageObject, CompositeObject or a nested CT_PageBlock. For writing, a TextObject built through
 * setters must emit its children in one fixed order in the OFD namespace, whatever order the
 * setters were called in.
 */
package org.zallero.core.basicStructure.pageObj.layer.block;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.zallero.core.basicStructure.pageObj.layer.CT_Layer;
import org.zallero.core.basicStructure.pageObj.layer.PageBlockType;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_ID;
import org.zallero.core.pageDescription.clips.Clips;
import org.zallero.core.pageDescription.color.color.CT_Color;
import org.zallero.core.text.CT_CGTransform;
import org.zallero.core.text.TextCode;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class CT_PageBlockTest {

    @Test
    void readsBlocksByElementName() throws Exception {
        Element layer = DocumentHelper.parseText("<ofd:Layer xmlns:ofd=\"http://www.ofdspec.org/2016\" Type=\"Foreground\">"
                + "<ofd:TextObject ID=\"2\" Size=\"3.5\"><ofd:TextCode X=\"1\">ab</ofd:TextCode></ofd:TextObject>"
                + "<ofd:PathObject ID=\"3\"/><ofd:ImageObject ID=\"4\"/><ofd:CompositeObject ID=\"5\"/>"
                + "<ofd:PageBlock><ofd:PathObject ID=\"6\"/></ofd:PageBlock><ofd:Foo/></ofd:Layer>").getRootElement();
        List<PageBlockType> blocks = new CT_Layer(layer).getPageBlocks();
        // There are six children but only five classes: the unknown ofd:Foo is skipped rather than
        // mapped to a generic block.
        assertEquals(List.of(TextObject.class, PathObject.class, ImageObject.class, CompositeObject.class,
                CT_PageBlock.class), blocks.stream().map(Object::getClass).collect(Collectors.toList()));
        TextObject text = (TextObject) blocks.get(0);
        assertEquals(3.5, text.getSize());
        // A TextCode that gives only X leaves Y null instead of defaulting it to zero.
        assertNull(text.getTextCodes().get(0).getY());
        // A TextObject without CGTransform children yields an empty list, not null.
        assertTrue(text.getCGTransforms().isEmpty());
        // The nested PageBlock is read recursively, so its own PathObject comes back as a typed
        // block.
        assertInstanceOf(PathObject.class, ((CT_PageBlock) blocks.get(4)).getPageBlocks().get(0));
    }

    @Test
    void writesTextObjectInStandardOrder() {
        TextObject text = new TextObject(new ST_ID(7));
        text.addTextCode(new TextCode().setContent("A"));
        CT_CGTransform cg = new CT_CGTransform().setCodePosition(0).setGlyphs(new ST_Array(5));
        text.addCGTransform(cg);
        text.setStrokeColor(new CT_Color().setValue(new ST_Array(0, 0, 0)));
        text.setFillColor(new CT_Color());
        text.setClips(new Clips());
        // The setters were called with TextCode first and Clips last, yet the output order is
        // Clips, FillColor, StrokeColor, CGTransform, TextCode. substring(4) removes the
        // four-character "ofd:" prefix from each qualified name.
        assertEquals(List.of("Clips", "FillColor", "StrokeColor", "CGTransform", "TextCode"),
                text.elements().stream().map(Element::getQualifiedName).map(n -> n.substring(4))
                        .collect(Collectors.toList()));
        assertEquals("http://www.ofdspec.org/2016", text.element("FillColor").getNamespaceURI());
        assertEquals("7", text.attributeValue("ID"));
        // getOFDElement must return the very node that element finds, not a copy, so edits through
        // either reach the same XML.
        assertSame(cg.element("Glyphs"), cg.getOFDElement("Glyphs"));
    }
}
