/*
 * Runs AttachmentMapper over a mixed list of CT_Attachment entries and checks which ones become
 * PdfAttachment items and which only add warnings. The helper builds each entry from a file
 * location and attribute pairs. map returns a Result that keeps the items in input order,
 * alongside the warnings.
 */
package org.zallero.converter.pdf.structure;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zallero.core.attachment.CT_Attachment;
import org.zallero.core.basicType.ST_Loc;

import static org.junit.jupiter.api.Assertions.*;

class AttachmentMapperTest {

    /**
     * attrs is read in name/value pairs, so it needs an even length.
     */
    private static CT_Attachment attachment(String loc, String... attrs) {
        CT_Attachment a = new CT_Attachment();
        if (loc != null) {
            a.setFileLoc(new ST_Loc(loc));
        }
        for (int i = 0; i < attrs.length; i += 2) {
            a.addAttribute(attrs[i], attrs[i + 1]);
        }
        return a;
    }

    @Test
    void mapsUsableAttachmentsAndWarnsAboutTheRest() {
        // Of six inputs, the null one and the one without a file location are dropped, leaving
        // four items; data.bin keeps its item even though its ModDate is invalid.
        StructureMapper.Result<AttachmentMapper.PdfAttachment> r = new AttachmentMapper().map(Arrays.asList(
                attachment("/Doc_0/Attachs/report.pdf", "ID", "1", "Name", "年报.pdf",
                        "CreationDate", "2023-05-06", "ModDate", "2023-05-07T08:09:10"),
                null,
                attachment(null, "ID", "2", "Name", "lost.txt"),
                attachment("C:\\tmp\\data.bin", "ID", "3", "Format", "png", "ModDate", "yesterday"),
                attachment("Attachs/notes.txt", "ID", "4", "Name", " ",
                        "CreationDate", "2023-05-06T00:00:00Z"),
                attachment("Attachs/x.unknownext", "ID", "5", "Format", "application/ofd")));

        List<AttachmentMapper.PdfAttachment> items = r.getItems();
        assertEquals(4, items.size());
        AttachmentMapper.PdfAttachment pdf = items.get(0);
        assertEquals("年报.pdf", pdf.getFileName());
        assertEquals("/Doc_0/Attachs/report.pdf", pdf.getFilePath());
        assertEquals("application/pdf", pdf.getMimeType());
        // A date-only CreationDate is read as midnight.
        assertEquals(LocalDateTime.of(2023, 5, 6, 0, 0), pdf.getCreationDate());
        assertEquals(LocalDateTime.of(2023, 5, 7, 8, 9, 10), pdf.getModDate());

        // 名称回退到路径最后一段；Format 当扩展名查 MIME；非法日期置空
        assertEquals("data.bin", items.get(1).getFileName());
        assertEquals("image/png", items.get(1).getMimeType());
        assertNull(items.get(1).getModDate());
        assertEquals("notes.txt", items.get(2).getFileName());
        assertEquals("text/plain", items.get(2).getMimeType());
        // A zoned timestamp is shifted into the system default zone before the offset is dropped,
        // so the expected value depends on the machine's zone.
        assertEquals(OffsetDateTime.parse("2023-05-06T00:00:00Z")
                .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime(), items.get(2).getCreationDate());
        // With an unrecognised extension, the Format value application/ofd becomes the MIME type.
        assertEquals("application/ofd", items.get(3).getMimeType());

        // 空条目、缺 FileLoc、非法日期各一条告警
        assertEquals(3, r.getWarnings().size(), r.getWarnings().toString());
        // A null list maps to an empty result instead of throwing.
        assertTrue(new AttachmentMapper().map(null).isEmpty());
    }
}
