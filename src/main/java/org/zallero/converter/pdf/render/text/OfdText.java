/*
 * Holds a text object's attributes after validation and normalization. A size that is not positive
 * is rejected, a horizontal scale that is not positive becomes 1.0, direction angles are snapped
 * to right angles, and a missing boundary becomes a zero box. The object is immutable: the CTM is
 * cloned both on the way in and on the way out, and the code list is copied into an unmodifiable
 * list.
 */
package org.zallero.converter.pdf.render.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * OFD 文本对象（TextObject）归一化后的中间模型。
 */
public final class OfdText {

    /** 文字区域盒子（mm）；未给出时为 0 */
    private final OfdBox boundary;
    /** 字号（mm） */
    private final double sizeMm;
    /** 字符横向缩放（HScale），默认 1.0 */
    private final double hScale;
    /** 字符方向（CharDirection）角度，∈{0,90,180,270} */
    private final double charDirectionDeg;
    /** 阅读方向角度，∈{0,90,180,270} */
    private final double readDirectionDeg;
    /** 文本对象 CTM（6 元素仿射），未给出时为 null */
    private final double[] ctm;
    /** 字符编码序列（基线原点坐标 + 增量队列 + CGTransform） */
    private final List<TextCodeRun> textCodes;

    public OfdText(OfdBox boundary, double sizeMm, double hScale,
                   double charDirectionDeg, double readDirectionDeg,
                   double[] ctm, List<TextCodeRun> textCodes) {
        // Writing the test as !(sizeMm > 0) also rejects NaN, which a sizeMm <= 0 test would let
        // through.
        if (!(sizeMm > 0)) {
            throw new IllegalArgumentException("字号（Size）必须大于 0: " + sizeMm);
        }
        this.boundary = boundary == null ? new OfdBox(0, 0, 0, 0) : boundary;
        this.sizeMm = sizeMm;
        // A negative, zero or NaN scale falls back to 1.0.
        this.hScale = hScale > 0 ? hScale : 1.0;
        this.charDirectionDeg = normalizeAngle(charDirectionDeg);
        this.readDirectionDeg = normalizeAngle(readDirectionDeg);
        // A CTM of the wrong length is dropped to null rather than padded or truncated.
        this.ctm = ctm == null || ctm.length != 6 ? null : ctm.clone();
        this.textCodes = textCodes == null ? Collections.<TextCodeRun>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(textCodes));
    }

    /** 把方向角归一到 {0,90,180,270}；不是 90/180/270（容差内）的角一律取 0 */
    private static double normalizeAngle(double deg) {
        // Java's % keeps the sign, so adding 360 and taking the remainder again maps -90 to 270
        // and 450 to 90. An angle such as 45 ends up as 0.
        double d = ((deg % 360) + 360) % 360;
        if (Math.abs(d - 90) < 1e-6) {
            return 90;
        }
        if (Math.abs(d - 180) < 1e-6) {
            return 180;
        }
        if (Math.abs(d - 270) < 1e-6) {
            return 270;
        }
        return 0;
    }

    public OfdBox getBoundary() {
        return boundary;
    }

    public double getSizeMm() {
        return sizeMm;
    }

    public double getHScale() {
        return hScale;
    }

    public double getCharDirectionDeg() {
        return charDirectionDeg;
    }

    public double getReadDirectionDeg() {
        return readDirectionDeg;
    }

    /**
     * Returns a copy, so changes made by the caller never reach the stored matrix.
     */
    public double[] getCtm() {
        return ctm == null ? null : ctm.clone();
    }

    public List<TextCodeRun> getTextCodes() {
        return textCodes;
    }

    @Override
    public String toString() {
        return "OfdText{" + boundary + ", size=" + sizeMm + "mm, charDir=" + charDirectionDeg
                + ", readDir=" + readDirectionDeg + ", codes=" + textCodes.size() + "}";
    }
}
