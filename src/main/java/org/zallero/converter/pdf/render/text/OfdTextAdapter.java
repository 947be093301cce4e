/*
 * Converts the core library's text object into OfdText, filling in defaults for absent attributes.
 * Boundary parts default to 0, HScale to 1.0, and unparsable directions to 0. The CGTransforms are
 * converted once, and that single list is given to every TextCodeRun. Delta arrays are expanded
 * with a cap on g repeat groups. A malformed numeric token is logged and replaced by 0 instead of
 * aborting the conversion.
 */
package org.zallero.converter.pdf.render.text;

import java.util.ArrayList;
import java.util.List;

import org.zallero.core.basicStructure.pageObj.layer.block.TextObject;
import org.zallero.core.basicType.ST_Array;
import org.zallero.core.basicType.ST_Box;
import org.zallero.core.text.CT_CGTransform;
import org.zallero.core.text.TextCode;
import org.zallero.core.text.text.Direction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TextObject}（zallero-core 的 OFD 文本模型）到 {@link OfdText}（本模块归一化
 * 中间模型）的适配层。
 */
public final class OfdTextAdapter {

    private static final Logger logger = LoggerFactory.getLogger(OfdTextAdapter.class);

    private OfdTextAdapter() {
    }

    /**
     * 把 TextObject 转为归一化中间模型。
     *
     * @param textObject OFD 文本对象（非空）
     * @return 归一化文本
     */
    public static OfdText adapt(TextObject textObject) {
        if (textObject == null) {
            throw new IllegalArgumentException("文字对象不能为空");
        }
        // 盒子
        ST_Box box = textObject.getBoundary();
        OfdBox boundary = box == null
                ? new OfdBox(0, 0, 0, 0)
                : new OfdBox(value(box.getTopLeftX()), value(box.getTopLeftY()),
                value(box.getWidth()), value(box.getHeight()));
        // A missing size becomes 0.0, which the OfdText constructor rejects with
        // IllegalArgumentException, so a text object without Size fails when the result is built
        // at the end.
        double size = textObject.getSize() == null ? 0.0 : textObject.getSize();
        double hScale = textObject.getHScale() == null ? 1.0 : textObject.getHScale();
        double charDir = angleOf(textObject.getCharDirection());
        double readDir = angleOf(textObject.getReadDirection());
        double[] ctm = toCtm(textObject.getCTM());
        // CGTransform 共用于该对象的每个 TextCode
        List<CgTransform> cgTransforms = adaptTransforms(textObject.getCGTransforms());
        // The glyph total across all transforms is added to each code's length to bound delta
        // expansion. For example, content "ab" with transforms having glyphs [5] and [7, 8] gives
        // a limit of 2 + 3 = 5.
        int transformGlyphs = 0;
        for (CgTransform cg : cgTransforms) {
            transformGlyphs += cg.getGlyphCount();
        }
        // TextCode 序列：坐标缺失时沿用上一个 TextCode 的坐标
        List<TextCodeRun> codes = new ArrayList<>();
        // A first TextCode with no X or Y starts at 0.
        double lastX = 0.0;
        double lastY = 0.0;
        for (TextCode tc : textObject.getTextCodes()) {
            double x = tc.getX() == null ? lastX : tc.getX();
            double y = tc.getY() == null ? lastY : tc.getY();
            lastX = x;
            lastY = y;
            String content = tc.getContent();
            // 增量个数不会超过该 TextCode 可能产生的字形数
            int deltaLimit = (content == null ? 0 : content.length()) + transformGlyphs;
            codes.add(new TextCodeRun(
                    content,
                    x, y,
                    parseDelta(tc.getDeltaX(), "DeltaX", deltaLimit),
                    parseDelta(tc.getDeltaY(), "DeltaY", deltaLimit),
                    cgTransforms));
        }
        return new OfdText(boundary, size, hScale, charDir, readDir, ctm, codes);
    }

    /**
     * 解析 deltaX / deltaY：把「数值 / g 重复组」增量序列展开为扁平数组；非法数值取 0。
     *
     * @param array 增量数组（null 返回空）
     * @param name  字段名（告警用）
     */
    static DeltaQueue parseDelta(ST_Array array, String name) {
        // This overload places no real cap on g expansion.
        return parseDelta(array, name, Integer.MAX_VALUE);
    }

    /**
     * 同上；g 重复组展开后的增量总数不超过 limit。
     */
    private static DeltaQueue parseDelta(ST_Array array, String name, int limit) {
        if (array == null) {
            return DeltaQueue.EMPTY;
        }
        List<String> raw = array.getArray();
        if (raw == null || raw.isEmpty()) {
            return DeltaQueue.EMPTY;
        }
        List<Double> values = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) {
            // A null token is treated as empty and skipped.
            String token = raw.get(i) == null ? "" : raw.get(i).trim();
            if ("g".equals(token)) {
                // g count value：count 个 value 的重复组
                if (i + 2 >= raw.size()) {
                    logger.warn("{} 中的 g 重复语法不完整，已忽略：{}", name, raw);
                    break;
                }
                int count;
                try {
                    count = Integer.parseInt(raw.get(i + 1).trim());
                } catch (NumberFormatException e) {
                    logger.warn("{} 中的 g 重复次数非法，已忽略：{}", name, raw);
                    break;
                }
                double value = parseNumber(raw.get(i + 2), name);
                // The cap applies only to g groups, because plain tokens are added without
                // checking it. For example, with limit 5 and three values already present, "g 10
                // 1.5" adds just two. A negative count, or values already past the limit, makes
                // repeat non-positive, so nothing is added.
                int repeat = Math.min(count, limit - values.size());
                for (int k = 0; k < repeat; k++) {
                    values.add(value);
                }
                // Skips past the count and value tokens that were just consumed.
                i += 2;
            } else if (!token.isEmpty()) {
                values.add(parseNumber(token, name));
            }
        }
        // An array that yields no values maps to the shared EMPTY queue.
        return values.isEmpty() ? DeltaQueue.EMPTY : new DeltaQueue(values);
    }

    /** 数值解析：非法值取 0 */
    private static double parseNumber(String token, String name) {
        try {
            return Double.parseDouble(token.trim());
        } catch (NumberFormatException e) {
            logger.warn("{} 中的数值非法，按 0 处理：{}", name, token);
            return 0.0;
        }
    }

    private static List<CgTransform> adaptTransforms(List<CT_CGTransform> transforms) {
        if (transforms == null || transforms.isEmpty()) {
            return new ArrayList<>();
        }
        List<CgTransform> result = new ArrayList<>(transforms.size());
        for (CT_CGTransform tr : transforms) {
            Integer position;
            try {
                // A transform whose CodePosition getter throws is skipped entirely, with a
                // warning.
                position = tr.getCodePosition();
            } catch (Exception e) {
                logger.warn("CGTransform 缺少 CodePosition，已忽略该变换", e);
                continue;
            }
            // A missing CodeCount defaults to 1, the same minimum that CgTransform enforces.
            int count = tr.getCodeCount() == null ? 1 : tr.getCodeCount();
            List<Integer> glyphs = new ArrayList<>();
            ST_Array glyphArr = tr.getGlyphs();
            if (glyphArr != null && glyphArr.getArray() != null) {
                for (String g : glyphArr.getArray()) {
                    try {
                        // Bad glyph tokens are dropped one by one, so the glyph list can be
                        // shorter than the source array.
                        glyphs.add(Integer.parseInt(g.trim()));
                    } catch (NumberFormatException e) {
                        logger.warn("CGTransform 中的字形索引非法，已忽略：{}", g);
                    }
                }
            }
            result.add(new CgTransform(position, count, glyphs));
        }
        return result;
    }

    private static double angleOf(Direction d) {
        if (d == null) {
            return 0.0;
        }
        try {
            // The direction's string form is parsed as degrees; any non-numeric form gives 0.
            return Double.parseDouble(d.toString());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static double[] toCtm(ST_Array ctm) {
        // The CTM must have exactly six entries, or it is ignored; an individual bad entry becomes
        // 0.
        if (ctm == null || ctm.getArray() == null || ctm.getArray().size() != 6) {
            return null;
        }
        double[] arr = new double[6];
        for (int i = 0; i < 6; i++) {
            arr[i] = parseNumber(ctm.getArray().get(i), "CTM");
        }
        return arr;
    }

    private static double value(Double d) {
        return d == null ? 0.0 : d;
    }
}
