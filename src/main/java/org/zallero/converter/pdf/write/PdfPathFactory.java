/*
 * Writes model path segments into a PDFBox content stream, and can turn such a path into the
 * clipping path for the operations that follow.
 */
package org.zallero.converter.pdf.write;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.zallero.converter.pdf.model.ClosePath;
import org.zallero.converter.pdf.model.CurveTo;
import org.zallero.converter.pdf.model.FillRule;
import org.zallero.converter.pdf.model.LineTo;
import org.zallero.converter.pdf.model.MoveTo;
import org.zallero.converter.pdf.model.PathSegment;

/**
 * PDF 路径工厂：封装 PDFBox 路径写入细节（moveTo/lineTo/curveTo/clip）。
 */
public final class PdfPathFactory {
    /**
     * 追加路径部分
     *
     * @param stream  内容流
     * @param segments   路径段
     * @throws IOException 输入输出异常
     */
    public void append(final PDPageContentStream stream, final List<PathSegment> segments) throws IOException {
        // Coordinates are narrowed from double to float. Segment types not matched below are
        // skipped without output.
        for (PathSegment segment : segments) {
            if (segment instanceof MoveTo) {
                MoveTo move = (MoveTo) segment;
                stream.moveTo((float) move.getX(), (float) move.getY());
            } else if (segment instanceof LineTo) {
                LineTo line = (LineTo) segment;
                stream.lineTo((float) line.getX(), (float) line.getY());
            } else if (segment instanceof CurveTo) {
                CurveTo curve = (CurveTo) segment;
                stream.curveTo((float) curve.getX1(), (float) curve.getY1(),
                        (float) curve.getX2(), (float) curve.getY2(),
                        (float) curve.getX3(), (float) curve.getY3());
            } else if (segment instanceof ClosePath) {
                stream.closePath();
            }
        }
    }

    /**
     * 设置裁剪路径
     * <p>
     * 注意：调用本方法后，内容流的当前路径会被结束（n 操作符）。
     *
     * @param stream  内容流
     * @param segments   路径段
     * @param fillRule 填充规则
     * @throws IOException 输入输出异常
     */
    public void clip(final PDPageContentStream stream,final List<PathSegment> segments, final FillRule fillRule) throws IOException {
        // The clip operator only takes effect once the path is ended, so the trailing n ends it
        // without painting. The clip then also covers everything drawn after this call until the
        // graphics state is restored.
        append(stream, segments);
        if (fillRule == FillRule.EVEN_ODD) {
            // EVEN_ODD uses the even-odd clip; any other rule, null included, uses nonzero.
            stream.clipEvenOdd();
        } else {
            stream.clip();
        }
        stream.appendRawCommands("n\n");
    }
}
