/*
 * Holds exactly one fill kind out of four: a solid color, a linear gradient, a radial gradient or
 * a tiled texture. Each constructor rejects null and sets the other three fields to null, so every
 * instance has exactly one non-null field. The getters return null for any kind the instance does
 * not hold. toPaint and toString test the fields in the order color, linear, radial, texture and
 * act on the first one that is set.
 */
package org.zallero.converter.renderer;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.TexturePaint;

/**
 * 抽象后的填充信息，支持纯色、线性渐变、径向渐变与平铺纹理中的一种
 */
public final class CanvasPaint {

    /**
     * 纯色填充
     */
    private final Color color;
    /**
     * 线性渐变填充色
     */
    private final LinearGradientPaint linearGradient;
    /**
     * 径向渐变填充色
     */
    private final RadialGradientPaint radialGradient;
    /**
     * 平铺式填充色
     */
    private final TexturePaint texture;

    /**
     * 纯色填充
     *
     * @param color
     *            颜色信息
     */
    public CanvasPaint(Color color) {
        // Rejecting null here keeps the one-field-set rule. Without it, an instance would have all
        // four fields null and toPaint would return null.
        if (color == null) {
            throw new IllegalArgumentException("颜色不能为空");
        }
        this.color = color;
        // The other kinds are left null so that isSolidColor, toPaint and toString all resolve to
        // this color.
        this.linearGradient = null;
        this.radialGradient = null;
        this.texture = null;
    }

    /**
     * 线性渐变填充色
     *
     * @param linearGradient
     *            线性渐变颜色
     */
    public CanvasPaint(LinearGradientPaint linearGradient) {
        if (linearGradient == null) {
            throw new IllegalArgumentException("线性渐变不能为空");
        }
        this.color = null;
        this.linearGradient = linearGradient;
        this.radialGradient = null;
        this.texture = null;
    }

    /**
     * 径向渐变
     *
     * @param radialGradient
     *            径向渐变
     */
    public CanvasPaint(RadialGradientPaint radialGradient) {
        if (radialGradient == null) {
            throw new IllegalArgumentException("径向渐变不能为空");
        }
        this.color = null;
        this.linearGradient = null;
        this.radialGradient = radialGradient;
        this.texture = null;
    }

    /**
     * 平铺式填充色
     *
     * @param texture
     *            纹理
     */
    public CanvasPaint(TexturePaint texture) {
        if (texture == null) {
            throw new IllegalArgumentException("平铺纹理不能为空");
        }
        this.color = null;
        this.linearGradient = null;
        this.radialGradient = null;
        this.texture = texture;
    }

    /**
     * 获取平铺纹理
     *
     * @return 平铺纹理，不是平铺式填充时为null
     */
    public TexturePaint getTexture() {
        return texture;
    }

    /**
     * 是否纯色填充？
     *
     * @return 如果是纯色填充则返回真否则返回假
     */
    public boolean isSolidColor() {
        return null != color;
    }

    /**
     * 获取填充颜色；
     *
     * @return 填充颜色
     */
    public Color getColor() {
        return color;
    }

    /**
     * 获取线性渐变；
     *
     * @return 线性渐变
     */
    public LinearGradientPaint getLinearGradient() {
        return linearGradient;
    }

    /**
     * 获取径向渐变
     *
     * @return 径向渐变
     */
    public RadialGradientPaint getRadialGradient() {
        return radialGradient;
    }

    /**
     * 将该填充转换为 Java2D 中的画笔刷
     *
     * @return 画笔刷信息
     */
    public Paint toPaint() {
        // Only one field is ever set, so the first match is the held kind. The texture is returned
        // without a check because it is the only case left.
        if (null != color) {
            return color;
        }
        if (null != linearGradient) {
            return linearGradient;
        }
        if (null != radialGradient) {
            return radialGradient;
        }
        return texture;
    }

    /**
     * 创建纯色填充实例
     *
     * @param color
     *            颜色
     * @return 实例
     */
    public static CanvasPaint of(Color color) {
        // Behaves exactly like the color constructor, including the IllegalArgumentException on
        // null.
        return new CanvasPaint(color);
    }

    @Override
    public String toString() {
        // Only a solid color prints its value; gradients and textures print just their kind.
        if (color != null) {
            return "CanvasPaint{" +
                    "color=" + color +
                    '}';
        }
        if (linearGradient != null) {
            return "CanvasPaint{linearGradient}";
        }
        if (radialGradient != null) {
            return "CanvasPaint{radialGradient}";
        }
        return "CanvasPaint{texture}";
    }
}
