/*
 * Parses Weight by prefixing an underscore to the trimmed value and calling valueOf. "400" gives
 * _400, while "450" throws IllegalArgumentException. getWeight returns the number.
 */
package org.zallero.core.text.text;

/**
 * 文字粗细 Weight
 */
public enum Weight {
    _0(0),
    _100(100),
    _200(200),
    _300(300),
    _400(400),
    _500(500),
    _600(600),
    _700(700),
    _800(800),
    _900(900);

    private final int weight;

    Weight(int weight) {
        this.weight = weight;
    }

    public Integer getWeight() {
        return weight;
    }

    /**
     * @param value 属性值 "0"、"100" … "900"
     * @return 粗细
     * @throws IllegalArgumentException 无法识别
     */
    public static Weight getInstance(String value) {
        return valueOf("_" + value.trim());
    }
}
