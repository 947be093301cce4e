/*
 * Carries one signature's stamp annotations together with the seal image type and its raw bytes.
 * The fields are final and set once. The byte array is kept as passed in, so a change to that
 * array shows up in what getImageByte returns.
 */
package org.zallero.reader.model;

import org.zallero.core.signatures.appearance.StampAnnot;

import java.util.List;

/**
 * 一个电子签章：签章注释与印章图像
 */
public class StampAnnotEntity {

    private final List<StampAnnot> stampAnnots;

    private final String imgType;

    private final byte[] imageByte;

    /**
     * @param stampAnnots 签章注释
     * @param imgType     印章图像类型，如 png、jpg、ofd；未找到为 null
     * @param imageByte   印章图像数据；未找到为 null
     */
    public StampAnnotEntity(List<StampAnnot> stampAnnots, String imgType, byte[] imageByte) {
        this.stampAnnots = stampAnnots;
        this.imgType = imgType;
        this.imageByte = imageByte;
    }

    /**
     * @return 签章注释列表
     */
    public List<StampAnnot> getStampAnnots() {
        return stampAnnots;
    }

    /**
     * @return 印章图像类型；ofd 表示嵌套 OFD
     */
    public String getImgType() {
        return imgType;
    }

    /**
     * @return 印章图像数据
     */
    public byte[] getImageByte() {
        return imageByte;
    }
}
