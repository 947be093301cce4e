/*
 * Parses an Actions element and checks that Actions builds one CT_Action per Action child. The
 * action type is chosen by the child element's name, and for Goto the target type is chosen by its
 * Dest or Bookmark child.
 */
package org.zallero.core.action;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.zallero.core.action.actionType.GotoA;
import org.zallero.core.action.actionType.Sound;
import org.zallero.core.action.actionType.URI;
import org.zallero.core.action.actionType.actionGoto.Bookmark;
import org.zallero.core.action.actionType.actionGoto.CT_Dest;
import org.zallero.core.action.actionType.actionGoto.DestType;
import org.zallero.core.action.actionType.actionGoto.Goto;
import org.zallero.core.action.actionType.actionMovie.Movie;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ActionsTest {

    @Test
    void dispatchesActionsAndGotoTargetsByElementName() throws Exception {
        // The first Action puts a Region before Goto, which checks that the non-action child is
        // skipped when the action is picked.
        Element raw = DocumentHelper.parseText("<Actions xmlns='http://www.ofdspec.org/2016'>"
                + "<Action><Region/><Goto><Dest Type='XYZ' PageID='3' Left='10.5'/></Goto></Action>"
                + "<Action><Goto><Bookmark Name='b1'/></Goto></Action>"
                + "<Action><URI URI='http://a'/></Action><Action><GotoA AttachID='7'/></Action>"
                + "<Action><Sound/></Action><Action><Movie/></Action><Action><Other/></Action>"
                + "<Action><Goto><Dest Type='Odd'/></Goto></Action></Actions>").getRootElement();
        // All eight Action elements yield entries, including the unknown Other one.
        List<CT_Action> list = new Actions(raw).getActions();
        assertEquals(8, list.size());

        CT_Dest dest = (CT_Dest) ((Goto) list.get(0).getAction()).getTarget();
        assertEquals(DestType.XYZ, dest.getType());
        assertEquals("3", dest.getPageID().toString());
        // Left is read as a number, while the absent Top stays null instead of defaulting to 0.
        assertEquals(10.5, dest.getLeft());
        assertNull(dest.getTop());
        assertEquals("b1", ((Bookmark) ((Goto) list.get(1).getAction()).getTarget()).getBookmarkName());
        assertEquals("http://a", ((URI) list.get(2).getAction()).getURI());
        assertEquals("7", ((GotoA) list.get(3).getAction()).getAttachID());
        assertInstanceOf(Sound.class, list.get(4).getAction());
        assertInstanceOf(Movie.class, list.get(5).getAction());
        // An unknown action element gives a null action, and an unknown Dest Type gives a null
        // type, with no exception in either case.
        assertNull(list.get(6).getAction());
        assertNull(((CT_Dest) ((Goto) list.get(7).getAction()).getTarget()).getType());
    }
}
