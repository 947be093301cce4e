/*
 * Holds path data as element text and converts between that text and a list of OptVal entries.
 * parse splits text into operators, each followed by its numbers, and getRawOptVal applies it to
 * the current text. The list constructor writes entries back joined by spaces. The builder methods
 * moveTo, lineTo and C append to the existing text, so call order is drawing order.
 */
package org.zallero.core.graph.pathObj;

import org.dom4j.Element;
import org.zallero.core.OFDElement;
import org.zallero.core.basicType.STBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 紧缩图形数据，如 "M 0 0 L 10 0 C"
 */
public class AbbreviatedData extends OFDElement {

    /**
     * Matches either a run of letters (an operator) or a signed decimal with an optional exponent.
     * Anything else, such as spaces or commas, falls between matches and is ignored, so "M10-5"
     * yields M, 10, -5.
     */
    private static final Pattern TOKEN =
            Pattern.compile("[A-Za-z]+|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    public AbbreviatedData() {
        super("AbbreviatedData");
    }

    public AbbreviatedData(Element proxy) {
        super(proxy);
    }

    /**
     * @param operators 操作符序列，写为元素文本
     */
    public AbbreviatedData(List<OptVal> operators) {
        this();
        List<String> parts = new ArrayList<>();
        for (OptVal v : operators) {
            parts.add(v.toString());
        }
        setText(String.join(" ", parts));
    }

    /**
     * 解析紧缩图形数据为操作符序列，操作数按原文保留
     *
     * @param data 文本
     * @return 操作符序列
     * @throws IllegalArgumentException 操作数前没有操作符
     */
    public static List<OptVal> parse(String data) {
        // Null gives an empty list; "M 0 0 L 10 0 C" gives M[0,0], L[10,0], C[] in text order.
        List<OptVal> res = new ArrayList<>();
        if (data == null) {
            return res;
        }
        Matcher m = TOKEN.matcher(data);
        String opt = null;
        List<Double> nums = new ArrayList<>();
        while (m.find()) {
            String t = m.group();
            if (Character.isLetter(t.charAt(0))) {
                // A new operator closes the previous one. Reusing nums is fine because toOptVal
                // copies it into a fresh array.
                if (opt != null) {
                    res.add(toOptVal(opt, nums));
                }
                opt = t;
                nums.clear();
            } else if (opt == null) {
                throw new IllegalArgumentException("操作数前缺少操作符：" + t);
            } else {
                nums.add(Double.parseDouble(t));
            }
        }
        // Flushes the last operator, which no later letter token would close.
        if (opt != null) {
            res.add(toOptVal(opt, nums));
        }
        return res;
    }

    private static OptVal toOptVal(String opt, List<Double> nums) {
        double[] values = new double[nums.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = nums.get(i);
        }
        return new OptVal(opt, values);
    }

    /**
     * @return 元素文本解析出的操作符序列
     */
    public List<OptVal> getRawOptVal() {
        return parse(getText());
    }

    public AbbreviatedData moveTo(double x, double y) {
        return append("M " + STBase.fmt(x) + " " + STBase.fmt(y));
    }

    public AbbreviatedData lineTo(double x, double y) {
        return append("L " + STBase.fmt(x) + " " + STBase.fmt(y));
    }

    /**
     * 闭合当前子路径
     *
     * @return this
     */
    public AbbreviatedData C() {
        return append("C");
    }

    private AbbreviatedData append(String op) {
        String text = getText();
        setText(text.isEmpty() ? op : text + " " + op);
        return this;
    }
}
