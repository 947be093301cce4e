/*
 * Tests page rasterising from a generated sample OFD: CanvasImageExporter writing one file per
 * page, CanvasImageMaker and the older ImageMaker producing page images, and the blend composite
 * and Graphics2DRenderer writing onto different raster layouts. Positions are given in millimetres
 * and become pixels by multiplying by the pixels-per-millimetre factor handed to the maker or
 * exporter. At 2.0, 148 mm becomes 296 px. Some tests replace one entry of the sample package with
 * their own page XML before drawing it.
 */
package org.zallero.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zallero.converter.canvas.CanvasImageMaker;
import org.zallero.converter.export.CanvasImageExporter;
import org.zallero.converter.renderer.BlendMode;
import org.zallero.converter.renderer.Graphics2DBlendComposite;
import org.zallero.converter.renderer.Graphics2DRenderer;
import org.zallero.reader.OFDReader;
import org.zallero.reader.SampleOfd;

/**
 * OFD 页面绘制：导出图片文件、页面像素与绘制规则（图层顺序、绘制参数继承、裁剪）
 */
class AWTMakerTest {

    /**
     * JUnit injects a new directory for each test, so the sample packages and output files of
     * different tests never collide.
     */
    @TempDir
    Path dir;

    @Test
    void exportsEveryPageAsPng() throws IOException {
        Path ofd = SampleOfd.create(dir);
        // 同名的更大旧文件被整体覆盖，不残留尾部字节
        Files.createDirectories(dir.resolve("png"));
        // Writes 1 MiB of zeros. The later check that the size is under 1 << 20 only passes if the
        // export replaces this file instead of writing over its start.
        Files.write(dir.resolve("png/page-0.png"), new byte[1 << 20]);
        // 输出目录含 ".." 时文件仍写入规范化后的该目录
        try (CanvasImageExporter exporter = new CanvasImageExporter(ofd, dir.resolve("sub/../png"), "png", 2.0)) {
            exporter.setBackground(Color.WHITE);
            exporter.export();
            List<Path> files = exporter.getImgFilePaths();
            assertEquals(2, files.size());
            assertTrue(Files.isRegularFile(dir.resolve("png/page-1.png")));
            assertTrue(Files.size(files.get(0)) < 1 << 20);
            BufferedImage first = ImageIO.read(files.get(0).toFile());
            // 第 1 页自有页面盒 148×210 mm
            assertEquals(296, first.getWidth());
            assertEquals(420, first.getHeight());
            // assertColor scales by 2, so (30,90) mm is checked at pixel (60,180).
            assertColor(new Color(40, 90, 200), first, 2, 30, 90);
            assertColor(new Color(0, 160, 0), first, 2, 90, 75);
            // 印章圆环左端
            assertColor(Color.RED, first, 2, 102.5, 170);
            // 第 2 页注释外观：半透明黄色
            BufferedImage second = ImageIO.read(files.get(1).toFile());
            // 255,255,159 is yellow blended at partial opacity over the white background set
            // above.
            assertColor(new Color(255, 255, 159), second, 2, 55, 22);
        }
    }

    @Test
    void makePageDrawsPathAndText() throws IOException {
        try (OFDReader reader = new OFDReader(SampleOfd.create(dir))) {
            // Page index 0 at 2 px per mm. darkPixels assumes this same scale.
            BufferedImage page = new CanvasImageMaker(reader, 2.0).makePage(0);
            // 路径对象取 DrawParam 填充色
            assertColor(new Color(200, 220, 255), page, 2, 40, 25);
            // "Hello" 字形位于 10~35 mm，其右侧为空
            assertTrue(darkPixels(page, 10, 35) > 30);
            // The range 45–100 mm covers x pixels 90 to 199 in the text band.
            assertEquals(0, darkPixels(page, 45, 100));
            // 已弃用的 ImageMaker 经 Graphics2D 重载绘制同一页
            @SuppressWarnings("deprecation")
            BufferedImage legacy = new ImageMaker(reader, 2).makePage(0);
            assertColor(new Color(200, 220, 255), legacy, 2, 40, 25);
            assertTrue(darkPixels(legacy, 10, 35) > 30);
        }
    }

    @Test
    void layerOrderDrawParamInheritanceAndClip() throws IOException {
        // The clip rectangle covers x 30–40 mm and y 0–10 mm, so only the top half of layer 13's
        // 10×20 mm rectangle may show.
        String clip = "<ofd:Clips><ofd:Clip><ofd:Area><ofd:Path Boundary=\"30 0 10 10\">"
                + "<ofd:AbbreviatedData>M 0 0 L 10 0 L 10 10 L 0 10 C</ofd:AbbreviatedData>"
                + "</ofd:Path></ofd:Area></ofd:Clip></ofd:Clips>";
        // Each layer holds one rect(). Layer 10 is red at x 0–10 and layer 11 is green at x 0–20
        // beneath it. Layer 12 is uncoloured at x 20–30 under DrawParam 3. Layer 13 is blue at x
        // 30–40 with the clip.
        String content = """
                <?xml version="1.0" encoding="UTF-8"?>
                <ofd:Page xmlns:ofd="http://www.ofdspec.org/2016">
                  <ofd:Area><ofd:PhysicalBox>0 0 40 20</ofd:PhysicalBox></ofd:Area>
                  <ofd:Content>
                    <ofd:Layer ID="10" Type="Foreground">%s</ofd:Layer>
                    <ofd:Layer ID="11" Type="Background">%s</ofd:Layer>
                    <ofd:Layer ID="12" DrawParam="3">%s</ofd:Layer>
                    <ofd:Layer ID="13">%s</ofd:Layer>
                  </ofd:Content>
                </ofd:Page>""".formatted(
                rect(0, 10, 10, "<ofd:FillColor Value=\"255 0 0\"/>"),
                rect(0, 20, 10, "<ofd:FillColor Value=\"0 255 0\"/>"),
                rect(20, 10, 10, ""),
                rect(30, 10, 20, "<ofd:FillColor Value=\"0 0 255\"/>" + clip));
        Path ofd = SampleOfd.create(dir, "Doc_0/Pages/Page_0/Content.xml", s -> content);
        try (OFDReader reader = new OFDReader(ofd)) {
            // 4 px per mm on the 40×20 mm physical box gives a 160×80 image.
            BufferedImage page = new CanvasImageMaker(reader, 4.0).makePage(0);
            // 前景层虽先声明，仍画在背景层之上
            assertColor(Color.RED, page, 4, 5, 5);
            assertColor(Color.GREEN, page, 4, 15, 5);
            // 无颜色的路径继承图层 DrawParam 的填充色
            assertColor(new Color(200, 220, 255), page, 4, 25, 5);
            // 裁剪区之外不绘制
            assertColor(Color.BLUE, page, 4, 35, 5);
            // (35,15) mm is pixel (140,60), below the clip. The top byte is alpha, so 0 means this
            // maker left the pixel untouched and transparent.
            assertEquals(0, page.getRGB(35 * 4, 15 * 4) >>> 24);
        }
    }

    @Test
    void blendCompositeKeepsPixelPlaces() {
        // 小图形经混合合成画到大图上：目标为窄于整图的子栅格
        BufferedImage page = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        // The page is filled white first, so a multiply result differs from the source colour only
        // where the composite actually wrote.
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 100);
        g.setComposite(new Graphics2DBlendComposite(BlendMode.MULTIPLY));
        g.setColor(Color.RED);
        g.fillRect(40, 40, 10, 10);
        // 无透明通道的源图按不透明混合
        BufferedImage rgb = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, 0x0000FF);
        g.drawImage(rgb, 60, 60, null);
        g.dispose();
        // Red multiplied by white is red inside the 40–50 px square. (5,45) shares those rows but
        // lies outside the square, so it stays white only if pixels are written at their own
        // places.
        assertEquals(0xFFFF0000, page.getRGB(45, 45));
        assertEquals(0xFFFFFFFF, page.getRGB(5, 45));
        // (60,60) is the one blue pixel of the RGB source. Multiplied by white it stays blue, with
        // full alpha even though the source has no alpha channel.
        assertEquals(0xFF0000FF, page.getRGB(60, 60));
        // blend：TYPE_INT_RGB 源图，目标为共享像素数组的子图
        BufferedImage source = new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB);
        source.setRGB(0, 0, 0x0000FF);
        // getSubimage shares the page's pixel array with an offset. The blend at the sub-image
        // origin must therefore land on page pixel (70,70) and leave (0,0) alone.
        new Graphics2DBlendComposite(BlendMode.MULTIPLY).blend(page.getSubimage(70, 70, 3, 3), source);
        assertEquals(0xFF0000FF, page.getRGB(70, 70));
        assertEquals(0xFFFFFFFF, page.getRGB(0, 0));
    }

    @Test
    void blendedImageOnExternalRasters() {
        BufferedImage red = new BufferedImage(5, 5, BufferedImage.TYPE_INT_ARGB);
        Graphics2D fill = red.createGraphics();
        fill.setColor(Color.RED);
        fill.fillRect(0, 0, 5, 5);
        fill.dispose();
        // 非 int 像素缓冲按普通覆盖画在当前变换处，不再叠加一次变换
        BufferedImage bgr = new BufferedImage(40, 40, BufferedImage.TYPE_3BYTE_BGR);
        // 无 Alpha 的 int 像素缓冲按三通道读写
        BufferedImage rgb = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (BufferedImage surface : List.of(bgr, rgb)) {
            Graphics2D g = surface.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 40, 40);
            // The renderer is given both the Graphics2D and the surface's own raster, so blending
            // can reach the pixels directly.
            Graphics2DRenderer renderer = new Graphics2DRenderer(g, surface.getRaster());
            renderer.beginPage(40, 40);
            renderer.translate(10, 10);
            // After translate(10,10), an identity image transform puts the 5×5 red image at pixels
            // 10–14 on both axes.
            renderer.drawImage(renderer.createImage(red), new AffineTransform(), 1f, false, null, BlendMode.MULTIPLY);
            renderer.endPage();
            g.dispose();
            assertEquals(0xFFFF0000, surface.getRGB(12, 12));
            // (22,22) would be red if the translation were applied twice, which would place the
            // image at 20–24.
            assertEquals(0xFFFFFFFF, surface.getRGB(22, 22));
            assertEquals(0xFFFFFFFF, surface.getRGB(39, 39));
        }
    }

    /**
     * All rectangles share ID 20. Boundary places the box at (x,0) with size w×h, and the path is
     * drawn in box-local coordinates from (0,0) to (w,h). For example, x=20, w=10, h=10 gives M 0
     * 0 L 10 0 L 10 10 L 0 10 C.
     */
    private static String rect(int x, int w, int h, String inner) {
        return String.format("<ofd:PathObject ID=\"20\" Boundary=\"%d 0 %d %d\" Fill=\"true\" Stroke=\"false\">%s"
                + "<ofd:AbbreviatedData>M 0 0 L %d 0 L %d %d L 0 %d C</ofd:AbbreviatedData></ofd:PathObject>",
                x, w, h, inner, w, w, h, h);
    }

    /**
     * 文字基线所在条带（51~59 mm）中 x 范围内的深色像素数
     */
    private static int darkPixels(BufferedImage page, double fromMm, double toMm) {
        // Fixed at 2 px per mm: x runs from fromMm*2 up to toMm*2 and y covers rows 102–117. A
        // pixel counts as dark when its alpha is over 128 and its blue byte is under 100, so white
        // and transparent pixels never count.
        int count = 0;
        for (int x = (int) (fromMm * 2); x < toMm * 2; x++) {
            for (int y = 102; y < 118; y++) {
                int argb = page.getRGB(x, y);
                if (argb >>> 24 > 128 && (argb & 0xFF) < 100) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void assertColor(Color expected, BufferedImage image, double ppm, double xMm, double yMm) {
        // Converts mm to pixels by truncation, so (102.5,170) mm at 2 px per mm gives (205,340).
        // The pixel must be fully opaque, and each channel must differ from the expected value by
        // less than 10.
        Color actual = new Color(image.getRGB((int) (xMm * ppm), (int) (yMm * ppm)), true);
        assertTrue(actual.getAlpha() == 255
                        && Math.abs(actual.getRed() - expected.getRed()) < 10
                        && Math.abs(actual.getGreen() - expected.getGreen()) < 10
                        && Math.abs(actual.getBlue() - expected.getBlue()) < 10,
                "(" + xMm + ", " + yMm + ") mm: " + actual);
    }
}
