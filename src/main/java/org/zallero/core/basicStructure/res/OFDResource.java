package org.zallero.core.basicStructure.res;

/**
 * ofd:Res 下资源集合的标记接口（MultiMedias、CompositeGraphicUnits 等）
 */
public interface OFDResource {
}
