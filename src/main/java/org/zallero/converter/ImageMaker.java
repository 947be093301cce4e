package org.zallero.converter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.zallero.core.basicType.ST_Box;
import org.zallero.reader.OFDReader;
import org.zallero.reader.PageInfo;
import org.zallero.reader.tools.ImageUtils;

/**
 * 图片制造
 */
@Deprecated
public class ImageMaker extends AWTMaker {

    /**
     * 图片制造
     *
     * @param reader 输入OFD
     * @param ppm    每毫米多少像素
     */
    @Deprecated
    public ImageMaker(OFDReader reader, int ppm) {
        super(reader, ppm);
    }

    /**
     * 图片制造
     *
     * @param reader 输入OFD
     * @param ppm    每毫米多少像素
     */
    @Deprecated
    public ImageMaker(OFDReader reader, double ppm) {
        super(reader, ppm);
    }

    /**
     * 产生页面图片
     *
     * @param pageIndex 从0开始的逻页面索引
     * @return 页面渲染结果的图片
     */
    @Deprecated
    public BufferedImage makePage(int pageIndex) {
        // Out-of-range indexes fail with GeneralConvertException before pages.get is reached.
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            throw new GeneralConvertException(String.format("%s 不是有效索引", pageIndex));
        }
        PageInfo pageInfo = pages.get(pageIndex);
        // The page size is in millimetres and pixels = round(ppm × size). For example, ppm 5 on a
        // 210 mm wide page gives 1050 px. Rounding goes to the nearest pixel, so a very small page
        // can come out as 0.
        ST_Box pageBox = pageInfo.getSize();
        // 计算页面宽度、高度对应的象素值
        int pageWidthPixel = (int) Math.round(ppm * pageBox.getWidth());
        int pageHeightPixel = (int) Math.round(ppm * pageBox.getHeight());

        //创建画布
        BufferedImage image = createImage(pageWidthPixel, pageHeightPixel);
        // 获取画笔
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        // 开始绘制页面内容
        writePage(graphics, pageInfo, null);
        return image;
    }

    /**
     * 创建画布
     *
     * @param pageWidthPixel  画布宽度像素
     * @param pageHeightPixel 画布高度像素
     * @return 画布对象
     */
    private BufferedImage createImage(int pageWidthPixel, int pageHeightPixel) {
        return ImageUtils.createImage(pageWidthPixel, pageHeightPixel, isStamp);
    }

}
