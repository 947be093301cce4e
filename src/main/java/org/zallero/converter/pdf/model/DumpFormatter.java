/*
 * Turns content commands into one-line debug text close to PDF operators. format tests known
 * command types in a fixed instanceof order and falls back to the command's own toString for
 * anything else. Path segments are joined with single spaces using each segment's toString.
 * paintOperator chooses the path-painting operator from the fill rule and the fill and stroke
 * flags.
 */
package org.zallero.converter.pdf.model;

import java.util.List;

/**
 * 命令流本地转储的文本化工具。
 *
 * <p>将每条命令格式化为接近 PDF 操作符的单行描述，便于调试比对。</p>
 */
final class DumpFormatter {

    private DumpFormatter() {
    }

    /** 把单条命令格式化为可读字符串 */
    static String format(ContentCommand cmd) {
        // A command type missing from this chain still prints, through the toString fallback at
        // the end, so adding a type does not break dumping.
        if (cmd instanceof SaveState) {
            return "q";
        } else if (cmd instanceof RestoreState) {
            return "Q";
        } else if (cmd instanceof ConcatMatrix) {
            return "cm " + ((ConcatMatrix) cmd).getMatrix();
        } else if (cmd instanceof StrokeStyle) {
            StrokeStyle s = (StrokeStyle) cmd;
            return "w " + s.getLineWidthPt() + " J " + s.getLineCap() + " j " + s.getLineJoin()
                    + " M " + s.getMiterLimit() + " d " + s.getDashPattern();
        } else if (cmd instanceof SetAlpha) {
            SetAlpha a = (SetAlpha) cmd;
            return "gs ca=" + a.getFillAlpha() + " CA=" + a.getStrokeAlpha();
        } else if (cmd instanceof ClipCommand) {
            ClipCommand c = (ClipCommand) cmd;
            // Prints the fill rule's enum name, an optional union marker, then the segments, for
            // example W EVEN_ODD union followed by the segment texts.
            return "W " + c.getFillRule() + (c.isUnionArea() ? " union" : "")
                    + " " + pathText(c.getSegments());
        } else if (cmd instanceof PathCommand) {
            PathCommand p = (PathCommand) cmd;
            return "path " + pathText(p.getSegments()) + " paint=" + paintOperator(p.getFillRule(), p.isFill(), p.isStroke());
        } else if (cmd instanceof RectCommand) {
            RectCommand r = (RectCommand) cmd;
            return "rect " + r.getRect() + " fill " + r.getFillColor();
        } else if (cmd instanceof TextCommand) {
            TextCommand t = (TextCommand) cmd;
            StringBuilder sb = new StringBuilder();
            sb.append("text ").append(t.getFontRef())
                    .append(' ').append(t.getFontSizePt())
                    .append(" Tm ").append(t.getTextMatrix())
                    .append(" color ").append(t.getColor());
            // Adds one gid=...@x,y adv=... entry per glyph, so long runs give long lines.
            for (GlyphRun g : t.getGlyphs()) {
                sb.append(" gid=").append(g.getGlyphId())
                        .append("@").append(g.getX()).append(',').append(g.getY())
                        .append(" adv=").append(g.getAdvancePt());
            }
            return sb.toString();
        } else if (cmd instanceof ImageCommand) {
            ImageCommand i = (ImageCommand) cmd;
            return "image " + i.getResourceKey() + " " + i.getEncoding() + " "
                    + i.getPixelWidth() + "x" + i.getPixelHeight() + " cm " + i.getPlacementMatrix()
                    + (i.isMasked() ? " mask" : "");
        } else if (cmd instanceof ImageBorderCommand) {
            ImageBorderCommand b = (ImageBorderCommand) cmd;
            return "border " + b.getRect() + " w=" + b.getLineWidthPt() + " r=" + b.getEffectiveCornerRadiusPt()
                    + " " + b.getColor() + " " + b.getDashPattern();
        } else if (cmd instanceof ShadingCommand) {
            ShadingCommand s = (ShadingCommand) cmd;
            return "sh " + s.getShadingType()
                    + " from=(" + s.getStartX() + "," + s.getStartY() + ")"
                    + " to=(" + s.getEndX() + "," + s.getEndY() + ")"
                    + " extend=" + s.getExtend()
                    + " stops=" + s.getStops();
        } else if (cmd instanceof PatternCommand) {
            PatternCommand p = (PatternCommand) cmd;
            return "pattern " + p.getName() + " cell=" + p.getCell()
                    + (p.isApproximate() ? " approximate" : "")
                    + " items=" + p.getCellCommands().size();
        } else if (cmd instanceof FormCommand) {
            FormCommand f = (FormCommand) cmd;
            return "form " + f.getFormRef() + " cm " + f.getPlacementMatrix();
        } else if (cmd instanceof MarkerCommand) {
            return "% " + ((MarkerCommand) cmd).getLabel();
        }
        return cmd.toString();
    }

    private static String pathText(List<PathSegment> segs) {
        StringBuilder sb = new StringBuilder();
        // The space goes before every segment except the first, so there is no trailing blank; an
        // empty list gives an empty string.
        for (int i = 0; i < segs.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(segs.get(i));
        }
        return sb.toString();
    }

    /** 把填充规则 / 是否有填充 / 描边映射到对应 PDF 终结操作符 */
    static String paintOperator(FillRule fillRule, boolean fill, boolean stroke) {
        // Fill plus stroke gives B or B*, and fill alone gives f or f*. Every other case,
        // including neither flag set, gives S, so the fill rule only matters when filling.
        if (fill && stroke) {
            return fillRule == FillRule.EVEN_ODD ? "B*" : "B";
        }
        if (fill) {
            return fillRule == FillRule.EVEN_ODD ? "f*" : "f";
        }
        return "S";
    }
}
