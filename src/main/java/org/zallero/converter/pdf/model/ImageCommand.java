/*
 * Immutable page-space command for placing one image: resource key, encoding, pixel size, encoded
 * bytes, placement box, mask flag and an optional explicit matrix. The shorter constructor
 * delegates with a null matrix, and the longer one validates every required argument and copies
 * the byte array. getPlacementMatrix returns the explicit matrix when present, otherwise one built
 * from the placement box.
 */
package org.zallero.converter.pdf.model;

import org.zallero.converter.pdf.font.ImageEncoding;

/**
 * 图片绘制命令。
 *
 * <p>在页面坐标系下表达一次图片放置。</p>
 *
 * <p>字节数据在命令内部做防御性拷贝，避免调用方后续修改数组影响已构建的命令树。</p>
 */
public final class ImageCommand extends AbstractCommand {

    private final String resourceKey;
    private final ImageEncoding encoding;
    private final int pixelWidth;
    private final int pixelHeight;
    private final byte[] imageData;
    private final Box placement;
    /** 是否作为遮罩写入。 */
    private final boolean masked;
    /** 可选的显示矩阵。 */
    private final AffineMatrix explicitMatrix;

    public ImageCommand(String resourceKey, ImageEncoding encoding,
                        int pixelWidth, int pixelHeight,
                        byte[] imageData, Box placement, boolean masked) {
        // A null matrix makes getPlacementMatrix derive the matrix from the placement box.
        this(resourceKey, encoding, pixelWidth, pixelHeight, imageData, placement, masked, null);
    }

    public ImageCommand(String resourceKey, ImageEncoding encoding,
                        int pixelWidth, int pixelHeight,
                        byte[] imageData, Box placement, boolean masked,
                        AffineMatrix placementMatrix) {
        super(CoordSpace.PAGE);
        // Checks run in order and the first failure throws IllegalArgumentException.
        if (resourceKey == null || resourceKey.isEmpty()) {
            throw new IllegalArgumentException("\u56fe\u50cf\u8d44\u6e90\u6807\u8bc6\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (encoding == null) {
            throw new IllegalArgumentException("\u56fe\u50cf\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a");
        }
        // Zero or negative dimensions are rejected, and the message includes the given width and
        // height.
        if (pixelWidth <= 0 || pixelHeight <= 0) {
            throw new IllegalArgumentException("\u56fe\u50cf\u5c3a\u5bf8\u5fc5\u987b\u5927\u4e8e 0: " + pixelWidth + " x " + pixelHeight);
        }
        if (imageData == null || imageData.length == 0) {
            throw new IllegalArgumentException("\u56fe\u50cf\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (placement == null) {
            throw new IllegalArgumentException("\u56fe\u50cf\u653e\u7f6e\u533a\u57df\u4e0d\u80fd\u4e3a\u7a7a");
        }
        this.resourceKey = resourceKey;
        this.encoding = encoding;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        // Copied so later writes to the caller's array cannot change an already built command.
        this.imageData = imageData.clone();
        this.placement = placement;
        this.masked = masked;
        // May be null and is stored as given.
        this.explicitMatrix = placementMatrix;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public ImageEncoding getEncoding() {
        return encoding;
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    public byte[] getImageData() {
        // Returns a fresh copy on every call, so the whole byte array is duplicated each time.
        return imageData.clone();
    }

    public Box getPlacement() {
        return placement;
    }

    public boolean isMasked() {
        return masked;
    }

    /**
     * @return 存在显式矩阵时返回该矩阵，否则返回拉伸到 placement 的矩阵。
     */
    public AffineMatrix getPlacementMatrix() {
        // When an explicit matrix was given, the placement box plays no part in the matrix.
        if (explicitMatrix != null) {
            return explicitMatrix;
        }
        // Builds a new matrix on each call, with the box width and height as scale terms and its x
        // and y as translation. For example, a 100×50 box at (10,20) gives (100, 0, 0, 50, 10,
        // 20).
        return new AffineMatrix(placement.getWidth(), 0.0,
                0.0, placement.getHeight(),
                placement.getX(), placement.getY());
    }

    @Override
    public String toString() {
        // Omits the byte data and the mask flag.
        return "Image(" + resourceKey + ", " + encoding + ", "
                + pixelWidth + "x" + pixelHeight + ", " + placement + ")";
    }
}
