/*
 * Writes one text command into a PDF page content stream as TJ arrays built from glyph ids. The
 * write method gets the embedded PDF font from PdfFontFactory, registers it in the page resources,
 * then sets opacity, colour, render mode and font size inside a saved graphics state. Glyphs are
 * split into runs that share a Y coordinate. Each run is positioned with its own text matrix, and
 * the gaps between glyphs are turned into TJ kerning numbers. appendGlyph and encode must produce
 * the same bytes for a glyph id.
 */
package org.zallero.converter.pdf.write;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.Matrix;
import org.zallero.converter.pdf.font.TrueTypePdfFont;
import org.zallero.converter.pdf.model.AffineMatrix;
import org.zallero.converter.pdf.model.GlyphRun;
import org.zallero.converter.pdf.model.PdfColor;
import org.zallero.converter.pdf.model.TextCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将文本指令写入 PDF 页面内容流。
 * <p>
 * 相邻字形按 Y 方向对齐成组，并统一由同一个 TJ 写出，
 * 字距调整数值以“1/1000 em”为单位（PDF 规则），负值表示右移。
 * </p>
 *
 */
public final class PdfTextWriter {

    private static final Logger logger = LoggerFactory.getLogger(PdfTextWriter.class);

    /**
     * Hex digits that appendGlyph uses to spell each code byte as two uppercase characters.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Shared across every write call, so the same PDF font object can be reused for the same OFD
     * font.
     */
    private final PdfFontFactory fontFactory;

    /**
     * 准备字体工厂
     *
     * @param fontFactory 字体对象工厂，用于按需创建 OFD 字体的 PDF 字体嵌入；可重用
     */
    public PdfTextWriter(PdfFontFactory fontFactory) {
        // A null factory is rejected here so that write never has to check it.
        if (fontFactory == null) {
            throw new IllegalArgumentException("字体对象工厂不能为空");
        }
        this.fontFactory = fontFactory;
    }

    /**
     * 将给定指令写入页面流。
     *
     * <p>字体首次使用时注册到页面资源。同一行上连续的字形合并为一个 TJ 数组，
     * 缺少字形索引的字形被跳过。</p>
     *
     * @param document  PDF 文档
     * @param page      PDF 页面
     * @param stream    页面内容流
     * @param resources 页面资源
     * @param font      OFD 字体
     * @param command   文本指令
     * @throws IOException 写入内容流失败时抛出
     */
    public void write(PDDocument document, PDPage page, PDPageContentStream stream,
                      PDResources resources, TrueTypePdfFont font, TextCommand command)
            throws IOException {
        // Returns before saveGraphicsState, so nothing at all is written to the stream for a null
        // command or font.
        if (command == null || font == null) {
            return;
        }
        // 字体对应在目标文档中的 PDF 字体对象。
        PDFont pdfFont = fontFactory.obtain(document, font);
        // When the factory gives no font, the call stops before any operator is emitted, so the
        // stream stays balanced.
        if (pdfFont == null) {
            logger.warn("字体 {} 没有可用的 PDF 字体对象，跳过文字写入", font.getFamilyName());
            return;
        }
        // 将当前字体注册到页面资源，最终写出的字体名称以字体名为准
        COSName fontName = COSName.getPDFName(font.getResourceName());
        // Registration happens only when the name is free, so the first font put under a resource
        // name is kept for later commands that share that name.
        if (resources.getFont(fontName) == null) {
            resources.put(fontName, pdfFont);
        }
        // Opacity, colours, line width and render mode all change the graphics state; the matching
        // restoreGraphicsState keeps them from affecting later page content.
        stream.saveGraphicsState();
        // 文字透明度
        if (command.getColor() != null && command.getColor().getOpacity() < 1) {
            // Alpha is set only when opacity is below 1, so fully opaque text adds no extra state.
            float opacity = command.getColor().getOpacity();
            PdfCommandReplayer.setAlphaState(stream, opacity, 0);
        }
        boolean bold = command.isBold();
        if (bold) {
            // 设置描边色与填充色一致
            setStrokeColor(stream, command.getColor());
            // The stroke width only matters for bold text, because only then is render mode 2
            // used.
            stream.setLineWidth((float) command.getStrokeWidthPt());
        }

        stream.beginText();
        setFillColor(stream, command.getColor());
        if (bold) {
            // Text render mode 2 fills and then strokes each glyph, so the outline set above makes
            // the text look heavier. It is written raw after BT and applies to every TJ in this
            // block.
            stream.appendRawCommands("2 Tr\n");
        }
        stream.setFont(pdfFont, (float) command.getFontSizePt());
        List<GlyphRun> glyphs = command.getGlyphs();
        int i = 0;
        // Each pass of the outer loop starts one TJ array at a glyph that has an id. The inner
        // loop leaves i at the first glyph of the next array.
        while (i < glyphs.size()) {
            GlyphRun first = glyphs.get(i);
            if (!first.hasGlyphId()) {
                logger.warn("字形缺少索引，已跳过：{}", first);
                i++;
                continue;
            }
            // 把第一个字形定位到绝对文本位置，文本矩阵以 Tm 设置
            stream.setTextMatrix(absoluteMatrix(command.getTextMatrix(), first));

            // The capacity is only a sizing hint, at about five characters per glyph: a hex code
            // plus a possible kerning number.
            StringBuilder tj = new StringBuilder(16 + glyphs.size() * 5);

            tj.append('[');
            appendGlyph(tj, font, first.getGlyphId());

            // prevX, prevY and prevGid hold the last glyph written, so the next gap can be
            // measured from its end.
            double prevX = first.getX();
            double prevY = first.getY();
            int prevGid = first.getGlyphId();
            i++;
            for (; i < glyphs.size(); i++) {
                GlyphRun glyph = glyphs.get(i);
                if (!glyph.hasGlyphId()) {
                    logger.warn("字形缺少索引，已跳过：{}", glyph);
                    // i is moved past the glyph that has no id before the break, so the glyph is
                    // skipped and the array closes.
                    i++;
                    break;
                }
                // A Y change of more than 0.001 ends the array without consuming this glyph. The
                // outer loop then places it again with a fresh Tm.
                if (Math.abs(glyph.getY() - prevY) > 0.001d) {
                    // 跳过，下一次循环新的字形向量
                    break;
                }
                // This is the advance of the previous glyph at the command's font size, in the
                // same units as the glyph X values.
                double prevAdvance = font.glyphAdvancePt(prevGid, command.getFontSizePt());
                // 实际应该占位到下一个字形的位置，实际只占用 prevAdvance，偏差为 adjust，根据负号填写
                double adjust = glyph.getX() - (prevX + prevAdvance);
                // 需要转换为千分之一
                double adjust1000 = -(adjust * 1000 / command.getFontSizePt());
                double round = Math.rint(adjust1000);
                // 尽量用整数写
                long adjustValue;
                // Values within 1e-6 of an integer are rounded to it, so -37.0000001 gives -37.
                // Otherwise the value is floored, so -37.4 gives -38.
                if (Math.abs(adjust1000 - round) < 1e-6) {
                    adjustValue = (long) round;
                } else {
                    adjustValue = (long) Math.floor(adjust1000);
                }
                // A zero adjustment is left out, so glyphs that sit exactly at the advance are
                // written next to each other.
                if (adjustValue != 0L) {
                    tj.append(adjustValue).append(' ');
                }
                appendGlyph(tj, font, glyph.getGlyphId());
                prevX = glyph.getX();
                prevY = glyph.getY();
                prevGid = glyph.getGlyphId();
            }
            tj.append(']');
            tj.append(" TJ");
            // If writing fails, only this array's glyphs are lost and the loop goes on, so endText
            // and restoreGraphicsState still close the block.
            try {
                stream.appendRawCommands(tj.append('\n').toString());
            } catch (IOException | RuntimeException e) {
                // 跳过这个文字阵列。
                logger.warn("文字阵列写入失败，已跳过部分字形：{}", e.getMessage());
            }
        }
        stream.endText();
        stream.restoreGraphicsState();
    }

    // 以多字节（大端）十六进制形式写入一个字形的 CID。
    private static void appendGlyph(StringBuilder target, TrueTypePdfFont font, int gid) {
        // The glyph id is mapped to the font's code first, and that code, not the raw gid, is what
        // is written.
        int cid = font.encodeGlyph(gid);
        int byteLength = font.getCodeByteLength();
        target.append('<');
        // Bytes are written most significant first. With a byte length of 2, code 0x0102 gives
        // shift 8 then 0, and the output is <0102>.
        for (int shift = (byteLength - 1) * 8; shift >= 0; shift -= 8) {
            int b = (cid >> shift) & 0xFF;
            target.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        target.append('>');
    }

    // 使用 Locale.ROOT 防止小数点被本地化为“3,000”。
    private static String formatNumber(double value) {
        return String.format(Locale.ROOT, "%.3f ", value);
    }

    // 将字形位置经文本矩阵变换，得到该字形处 Tm 矩阵的实际 (e, f)。
    private static Matrix absoluteMatrix(AffineMatrix textMatrix, GlyphRun glyph) {
        double a = textMatrix.getA(), b = textMatrix.getB();
        double c = textMatrix.getC(), d = textMatrix.getD();
        // The glyph's (x, y) goes through the command's text matrix. Example: an identity matrix
        // with E 10 and F 20, and a glyph at (5, 3), gives e 15 and f 23, while a to d are kept.
        double e = a * glyph.getX() + c * glyph.getY() + textMatrix.getE();
        double f = b * glyph.getX() + d * glyph.getY() + textMatrix.getF();
        return new Matrix((float) a, (float) b, (float) c, (float) d, (float) e, (float) f);
    }

    /**
     * 编码单个字形码，顺序必须与写入 {@link #write} 的编码完全一致（
     * 即 cid → encodeGlyph → 1/2 字节）。
     */
    static byte[] encode(TrueTypePdfFont font, int gid) {
        // Any byte length other than 1 is written as two big-endian bytes. For 1- and 2-byte fonts
        // this matches what appendGlyph writes.
        int cid = font.encodeGlyph(gid);
        if (font.getCodeByteLength() == 1) {
            return new byte[]{(byte) (cid & 0xFF)};
        }
        return new byte[]{(byte) ((cid >> 8) & 0xFF), (byte) (cid & 0xFF)};
    }

    private static void setStrokeColor(PDPageContentStream stream, PdfColor color) throws IOException {
        if (color == null) {
            return;
        }
        // GRAY uses one channel, CMYK uses four, and every other colour space is written with
        // three channels.
        switch (color.getColorSpace()) {
            case GRAY:
                stream.setStrokingColor(color.getChannel(0));
                break;
            case CMYK:
                stream.setStrokingColor(
                        color.getChannel(0), color.getChannel(1), color.getChannel(2), color.getChannel(3));
                break;
            default:
                stream.setStrokingColor(color.getChannel(0), color.getChannel(1), color.getChannel(2));
                break;
        }
    }

    private static void setFillColor(PDPageContentStream stream, PdfColor color) throws IOException {
        if (color == null) {
            return;
        }
        // Uses the same channel counts as setStrokeColor, but sets the fill colour that the TJ
        // glyphs are painted with.
        switch (color.getColorSpace()) {
            case GRAY:
                stream.setNonStrokingColor(color.getChannel(0));
                break;
            case CMYK:
                stream.setNonStrokingColor(
                        color.getChannel(0), color.getChannel(1), color.getChannel(2), color.getChannel(3));
                break;
            default:
                stream.setNonStrokingColor(color.getChannel(0), color.getChannel(1), color.getChannel(2));
                break;
        }
    }

}
