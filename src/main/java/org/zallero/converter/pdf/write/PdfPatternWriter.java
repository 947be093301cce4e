/*
 * Builds a colored tiling pattern from a PatternCommand and fills a given area with it. A
 * PdfCommandReplayer replays the cell commands into a content stream on a temporary page, and
 * those bytes are copied into the pattern stream before the page is removed. The pattern is
 * registered under a generated name in the shared page resources. The area is then painted with it
 * inside a saved graphics state that also applies the requested fill alpha. When a font registry
 * is supplied, text in the cell can be routed through a PdfTextWriter.
 */
package org.zallero.converter.pdf.write;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.model.PathSegment;
import org.zallero.converter.pdf.model.PatternCommand;
import org.zallero.converter.pdf.model.TextCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 平铺 Pattern 写入器：将单元内命令展开为 tiling pattern，并以其填充给定区域。
 */
public final class PdfPatternWriter {

    private static final Logger logger = LoggerFactory.getLogger(PdfPatternWriter.class);

    private final PdfPathFactory pathFactory;
    /**
     * Numbers pattern resource names P1, P2 and so on; names are unique only per writer instance.
     */
    private int patternIndex = 1;

    public PdfPatternWriter(final PdfPathFactory pathFactory) {
        if (pathFactory == null) {
            throw new IllegalArgumentException("路径工厂不能为空");
        }
        this.pathFactory = pathFactory;
    }

    /**
     * 写入平铺 Pattern 填充（不桥接 cell 内的文本命令）。
     */
    public void write(
            final PDDocument document,
            final PDPageContentStream stream,
            final PDResources resources,
            final PatternCommand command,
            final List<PathSegment> area,
            final float alphaConstant
    ) throws IOException {
        // Without a text writer and registry the hook stays null, so every cell command goes
        // through the replayer's own handling.
        write(document, stream, resources, command, area, alphaConstant, null, null, null);
    }

    /**
     * 写入平铺 Pattern 填充。
     * <p>
     * 当提供 textWriter 与 registry 时，Pattern cell 内的文本命令经
     * {@link PdfTextWriter#write} 用 PDF 字体写出。
     */
    public void write(
            final PDDocument document,
            final PDPageContentStream stream,
            final PDResources resources,
            final PatternCommand command,
            final List<PathSegment> area,
            final float alphaConstant,
            final PdfCommandReplayer.CommandHook hook,
            final PdfTextWriter textWriter,
            final TrueTypePdfFont.Registry registry
    ) throws IOException {
        if (command == null || area == null || area.isEmpty()) {
            logger.warn("[{}] 底纹缺少填充区域，已跳过：{}", "OFD2PDF", command == null ? "null" : command.getName());
            return;
        }
        // 近似平铺的底纹记录警告
        if (command.isApproximate()) {
            logger.warn("[{}] 底纹按 Normal 近似平铺：{}", "OFD2PDF", command.getName());
        }
        COSStream patternStream = document.getDocument().createCOSStream();
        // PatternType=1（tiling），PaintType=1（colored），TilingType=1（constant spacing）。
        patternStream.setInt(COSName.getPDFName("PatternType"), 1);
        patternStream.setInt(COSName.getPDFName("PaintType"), 1);
        patternStream.setInt(COSName.getPDFName("TilingType"), 1);
        // Pattern cell 使用页资源，使其内的字体等资源引用可解析。
        patternStream.setItem(COSName.getPDFName("Resources"), resources.getCOSObject());

        PDTilingPattern tiling = new PDTilingPattern(patternStream);
        // The BBox starts at the origin and spans one cell. The step sizes may differ from the
        // cell size, leaving gaps or overlaps.
        tiling.setBBox(new PDRectangle((float) command.getCell().getWidth(), (float) command.getCell().getHeight()));
        tiling.setXStep((float) command.getXStepPt());
        tiling.setYStep((float) command.getYStepPt());

        // 经临时空白页写出内容流，再把内容字节拷入 Pattern 流
        PDPage tmpPage = new PDPage();
        document.addPage(tmpPage);
        tmpPage.setResources(resources);
        try {
            // The lambda is defined before the content stream exists, so the stream reaches it
            // through this one-element array.
            PDPageContentStream[] holder = new PDPageContentStream[1];
            PdfCommandReplayer.CommandHook cellHook = hook;
            if (textWriter != null && registry != null) {
                cellHook = cmd -> {
                    // The caller's hook gets first say. Only text commands it did not handle are
                    // written here; every other command returns false so the replayer draws it.
                    if (hook != null && hook.handle(cmd)) {
                        return true;
                    }
                    if (!(cmd instanceof TextCommand)) {
                        return false;
                    }
                    TextCommand text = (TextCommand) cmd;
                    TrueTypePdfFont font = registry.lookupByResourceName(text.getFontRef());
                    if (font == null) {
                        return true; // 无对应字体时跳过该文本
                    }
                    textWriter.write(document, tmpPage, holder[0], resources, font, text);
                    return true;
                };
            }
            // The stream must be closed before reading so that all operators are flushed into the
            // page contents.
            try (PDPageContentStream patternContent = new PDPageContentStream(document, tmpPage)) {
                holder[0] = patternContent;
                new PdfCommandReplayer(pathFactory).replay(
                        document, patternContent, resources, command.getCellCommands(), cellHook);
            }
            byte[] rawContent = readContent(tmpPage);
            try (OutputStream out = patternStream.createOutputStream()) {
                out.write(rawContent);
            }
        } finally {
            document.removePage(tmpPage);
        }

        String patternName = "P" + patternIndex++;
        // Fetches or creates the Pattern subdictionary of the same shared resources.
        COSDictionary patternResources = patternDict(resources);
        double[] m = command.getTilingMatrix();
        // The Matrix maps pattern space to the default page space. It is applied only when exactly
        // six values are given; otherwise the identity is used.
        if (m != null && m.length == 6) {
            COSArray matrix = new COSArray();
            for (int i = 0; i < 6; i++) {
                matrix.add(new COSFloat((float) m[i]));
            }
            patternStream.setItem(COSName.getPDFName("Matrix"), matrix);
        }
        patternResources.setItem(COSName.getPDFName(patternName), tiling.getCOSObject());

        // Saving the state keeps the alpha and the pattern fill color from reaching later
        // operations.
        stream.saveGraphicsState();
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        gs.setNonStrokingAlphaConstant(alphaConstant);
        stream.setGraphicsStateParameters(gs);
        // Selects the Pattern color space for nonstroking operations, then the named pattern as
        // the fill color.
        stream.appendRawCommands("/Pattern cs\n");
        stream.appendRawCommands("/" + patternName + " scn\n");
        pathFactory.append(stream, area);
        // Fills with the nonzero winding rule.
        stream.fill();
        stream.restoreGraphicsState();
    }

    /** 逐行过滤形如 "/gsN gs" 的图形状态操作符。 */
    private static byte[] stripPageStateOperators(final byte[] content) {
        String text = new String(content, StandardCharsets.ISO_8859_1);
        StringBuilder sb = new StringBuilder(text.length());
        for (String line : text.split("\n")) {
            if (line.trim().matches("/gs\\d+\\s+gs")) {
                continue;
            }
            sb.append(line).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readContent(final PDPage page) throws IOException {
        COSBase content = page.getCOSObject().getDictionaryObject(COSName.CONTENTS);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try {
            if (content instanceof COSStream) {
                // Contents may be one stream or an array of streams. Array parts are joined with a
                // newline after each stream, so operators from adjacent parts do not run together.
                copy((COSStream) content, all);
            } else if (content instanceof COSArray) {
                COSArray contents = (COSArray) content;
                for (int i = 0; i < contents.size(); i++) {
                    COSBase item = contents.getObject(i);
                    if (item instanceof COSStream) {
                        copy((COSStream) item, all);
                        all.write('\n');
                    }
                }
            }
        } finally {
            all.flush();
        }
        return all.toByteArray();
    }

    private static void copy(final COSStream stream, final OutputStream output) throws IOException {
        try (InputStream input = stream.createInputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of stream; the buffer is never empty, so 0 does not occur.
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
        }
    }

    private static COSDictionary patternDict(final PDResources resources) {
        // The cast assumes any existing Pattern entry is a dictionary. When the entry is absent, a
        // new one is stored so later names are added to the resources.
        COSDictionary dict = (COSDictionary) resources.getCOSObject().getDictionaryObject(COSName.PATTERN);
        if (dict == null) {
            dict = new COSDictionary();
            resources.getCOSObject().setItem(COSName.PATTERN, dict);
        }
        return dict;
    }
}
