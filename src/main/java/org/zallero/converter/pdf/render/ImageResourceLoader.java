package org.zallero.converter.pdf.render;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.zallero.converter.pdf.font.ImageEncoding;
import org.zallero.core.basicStructure.doc.Document;
import org.zallero.core.basicStructure.ofd.DocBody;
import org.zallero.core.basicStructure.res.CT_MultiMedia;
import org.zallero.core.basicStructure.res.MediaType;
import org.zallero.core.basicStructure.res.OFDResource;
import org.zallero.core.basicStructure.res.Res;
import org.zallero.core.basicStructure.res.resources.MultiMedias;
import org.zallero.core.basicType.ST_Loc;
import org.zallero.reader.OFDReader;
import org.zallero.reader.ResourceLocator;
import org.zallero.reader.ResourceManage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OFD image resource loader.
 *
 * <p>页面中的 ImageObject 仅以资源 ID 引用图片，媒体文件位置与格式存放于
 * <code>Res</code> 资源描述中的 <code>&lt;ofd:MultiMedia&gt;</code> 节点。本类负责：</p>
 *
 * <ol>
 *   <li>遍历文档的 <code>DocumentRes / PublicRes</code> 资源描述文件，建立
 *       ID → MultiMedia 映射；</li>
 *   <li>根据 <code>ofd:Format</code> 与文件扩展名选择编码策略
 *       （{@link ImageEncoding#ofFormat}）；</li>
 *   <li>从文档包读取图片字节流，并解析宽高（PNG / JPEG / GIF / BMP
 *       头部 + JPEG2000 box + JBIG2 段头）。</li>
 * </ol>
 *
 * @see ImageSource
 * @see ImageEncoding
 */
public final class ImageResourceLoader implements ImageSource {

    /**
     * 日志对象
     */
    private static final Logger logger = LoggerFactory.getLogger(ImageResourceLoader.class);

    /**
     * JB2 扩展名
     */
    private static final String JBIG2_EXT = ".jb2";

    /**
     * GBIG2 扩展名
     */
    private static final String GBIG2_EXT = ".gbig2";

    /**
     * OFD Reader
     */
    private final OFDReader reader;

    /**
     * 缓存的多媒体资源（ID → MultiMedia）
     */
    private final Map<String, CT_MultiMedia> mediaMap = new ConcurrentHashMap<>();

    /**
     * 已经上报过 warning 的图像 ID 集合，避免重复输出警告。
     */
    private final Map<String, Boolean> reported = new ConcurrentHashMap<>();

    /**
     * 加载器
     *
     * @param reader OFD 读取器
     * @throws IllegalArgumentException 当 reader 为 null 时
     */
    public ImageResourceLoader(OFDReader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("OFD 读取器不能为空");
        }
        this.reader = reader;
        // The index is built once, here. IDs missing from it are looked up in ResourceManage on
        // each load.
        indexResources();
    }

    // ==================== 契约 ====================

    @Override
    public ImageData load(String resourceId) {
        CT_MultiMedia media = find(resourceId);
        if (media == null) {
            warnOnce(resourceId, "图像资源不存在：ID=" + resourceId);
            return null;
        }

        // 1) 类型检查：仅 Image 走当前路径，其余（音频、视频等）跳过
        if (media.getType() != null && media.getType() != MediaType.Image) {
            warnOnce(resourceId,
                    "多媒体资源不是图片，已跳过：ID=" + resourceId
                            + "，类型=" + media.getType());
            return null;
        }

        // 2) 解析媒体文件定位
        ST_Loc loc = media.getMediaFile();
        if (loc == null || loc.getFileName() == null) {
            warnOnce(resourceId,
                    "图像资源缺少文件定位信息，已跳过：ID=" + resourceId);
            return null;
        }

        // 3) 读取字节流 + 解析尺寸
        try {
            byte[] data = readFile(loc);
            if (data == null || data.length == 0) {
                warnOnce(resourceId,
                        "图像资源文件为空，已跳过：ID=" + resourceId
                                + "，文件=" + loc);
                return null;
            }

            int[] size = readPictureSize(data);
            if (size == null) {
                warnOnce(resourceId,
                        "无法识别图像尺寸，已跳过：ID=" + resourceId
                                + "，文件=" + loc);
                return null;
            }

            // 4) 选择编码策略：优先 Format 标注，否则按扩展名兜底
            ImageEncoding encoding = detectEncoding(media.getFormat(), loc.getFileName());

            logger.debug("图像资源 {} → {}（{}x{}，{}）",
                    resourceId, loc.getFileName(), size[0], size[1], encoding);
            return new ImageData(resourceId, encoding, size[0], size[1], data);
        } catch (IOException | RuntimeException e) {
            warnOnce(resourceId,
                    "图像资源读取失败，已跳过：ID=" + resourceId
                            + "，原因：" + e.getMessage());
            return null;
        }
    }

    // ==================== 资源读取 ====================

    /**
     * 读取 OFD 文档包内文件字节流
     *
     * @param loc 文件定位，由 {@link ST_Loc}
     * @return 文件字节流，文件不存在 / 不可读返回 {@code null}
     * @throws IOException IO 异常
     */
    private byte[] readFile(ST_Loc loc) throws IOException {
        ResourceLocator rl = reader.getResourceLocator();
        // Saves the locator position and restores it in finally, so it is the same after the read
        // as before, even when getFile throws.
        rl.save();
        try {
            Path path = rl.getFile(loc);
            if (path == null || !Files.isReadable(path)) {
                return null;
            }
            return Files.readAllBytes(path);
        } finally {
            rl.restore();
        }
    }

    /**
     * 在资源管理器索引中查找多媒体资源
     *
     * @param resourceId 资源 ID
     * @return MultiMedia，未找到返回 {@code null}
     */
    private CT_MultiMedia find(String resourceId) {
        if (resourceId == null || resourceId.trim().isEmpty()) {
            return null;
        }
        // Lookups use the trimmed ID. Indexed keys are stored exactly as the ID's toString gives
        // them.
        CT_MultiMedia media = mediaMap.get(resourceId.trim());
        if (media != null) {
            return media;
        }
        // 索引中未找到时再向资源管理器查询一次
        ResourceManage resMgt = reader.getResMgt();
        // A fallback hit is not added to mediaMap, so each miss queries the resource manager
        // again.
        return resMgt == null ? null : resMgt.getMultiMedia(resourceId.trim());
    }

    /**
     * 首次扫描所有资源文件，构建 ID → MultiMedia 索引。
     *
     * <p>先遍历文档级资源描述文件，读取公共资源和文档资源下的所有
     * MultiMedia 节点；再补充 {@link ResourceManage} 中的多媒体资源，
     * 已存在的 ID 不会被覆盖。</p>
     */
    private void indexResources() {
        // A failure while scanning document resources still lets the ResourceManage pass below
        // run.
        try {
            for (CT_MultiMedia media : loadDocumentResources()) {
                index(media);
            }
        } catch (RuntimeException e) {
            logger.debug("[{}] 文档资源索引异常，已回退到资源管理器：{}",
                    "OFD2PDF", e.getMessage());
        }

        // 补充资源管理器中的多媒体资源
        try {
            ResourceManage resMgt = reader.getResMgt();
            List<CT_MultiMedia> all = resMgt == null ? null : resMgt.getMultiMedias();
            if (all != null) {
                for (CT_MultiMedia media : all) {
                    index(media);
                }
            }
        } catch (RuntimeException e) {
            logger.debug("[{}] 资源管理器多媒体索引异常：{}",
                    "OFD2PDF", e.getMessage());
        }
    }

    private void index(CT_MultiMedia media) {
        if (media == null || media.getID() == null) {
            return;
        }
        // The first ID to arrive wins. Document resources are indexed first, so their rebased
        // MediaFile paths are kept over ResourceManage entries with the same ID. PublicRes comes
        // before DocumentRes, so on a duplicate ID the PublicRes entry is kept.
        mediaMap.putIfAbsent(media.getID().toString(), media);
    }

    /**
     * 从默认文档读取 DocumentRes / PublicRes 直接引用的资源描述文件，并将其中
     * MultiMedia 的相对 MediaFile 路径转换为文档包内绝对定位。
     *
     * @return 多媒体资源列表
     */
    private List<CT_MultiMedia> loadDocumentResources() {
        ResourceLocator rl = reader.getResourceLocator();
        // Same save/restore pairing as in readFile: the cdDefaultDoc and rl.get calls below run
        // between save and restore, and restore runs even when indexing fails.
        rl.save();
        try {
            Document document = reader.cdDefaultDoc();
            if (document == null || document.getCommonData() == null) {
                return Collections.emptyList();
            }

            // 从 DocBody 取得文档根目录，用于拼出资源描述文件的绝对路径
            DocBody docBody = reader.getOFDDir().getOfd().getDocBody(0);
            ST_Loc docRoot = docBody.getDocRoot();

            List<CT_MultiMedia> result = new ArrayList<>();
            for (ST_Loc publicRes : document.getCommonData().getPublicResList()) {
                collectResources(rl, docRoot, publicRes, result);
            }
            for (ST_Loc documentRes : document.getCommonData().getDocumentResList()) {
                collectResources(rl, docRoot, documentRes, result);
            }
            return result;
        } catch (IOException | DocumentException | RuntimeException e) {
            logger.debug("[{}] 文档资源索引失败，已回退到资源管理器：{}",
                    "OFD2PDF", e.getMessage());
            return Collections.emptyList();
        } finally {
            rl.restore();
        }
    }

    private void collectResources(ResourceLocator rl, ST_Loc docRoot, ST_Loc loc,
                                  List<CT_MultiMedia> result) {
        if (loc == null || docRoot == null) {
            return;
        }
        try {
            ST_Loc absRes = docRoot.cat(loc);
            Res res = rl.get(absRes.getLoc(), Res::new);
            if (res == null) {
                return;
            }
            // Media paths resolve against the Res file's directory, joined with BaseLoc when one
            // is present. For example, /Doc_0/PublicRes.xml with BaseLoc Res and file a.png
            // becomes /Doc_0/Res/a.png.
            ST_Loc baseLoc = res.getBaseLoc() == null
                    ? absRes.parentLoc()
                    : absRes.parentLoc().cat(res.getBaseLoc());
            List<OFDResource> resources = res.getResources();
            if (resources == null) {
                return;
            }
            for (OFDResource resource : resources) {
                if (!(resource instanceof MultiMedias)) {
                    continue;
                }
                for (CT_MultiMedia media : ((MultiMedias) resource).getMultiMedias()) {
                    if (media == null) {
                        continue;
                    }
                    if (media.getMediaFile() != null) {
                        // This rewrites the media object in place, so later reads of getMediaFile
                        // see the package-absolute location.
                        media.setMediaFile(baseLoc.cat(media.getMediaFile()));
                    }
                    result.add(media);
                }
            }
        } catch (IOException | DocumentException | RuntimeException e) {
            // Only this descriptor file is skipped; the others are still collected.
            logger.debug("[{}] 资源描述文件读取失败，已跳过：{}，原因：{}",
                    "OFD2PDF", loc, e.getMessage());
        }
    }

    // ==================== 编码识别 ====================

    /**
     * 综合 {@code ofd:Format} 标注与图片扩展名选择编码策略。
     *
     * @param format   {@code ofd:Format} 字段（可能为空）
     * @param fileName OFD 包内文件名（{@link ST_Loc}{@code .getFileName()}），
     *                 用于在 Format 无法识别时兜底判断扩展名。
     * @return 编码策略
     */
    static ImageEncoding detectEncoding(String format, String fileName) {
        // 1) Format 字段 —— 优先文档声明
        ImageEncoding fromFormat = ImageEncoding.ofFormat(format);
        // RAW from ofFormat means the Format was not recognised. A recognised Format always wins
        // over the file extension.
        if (fromFormat != ImageEncoding.RAW) {
            return fromFormat;
        }
        // 2) 文件扩展名兜底
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return ImageEncoding.JPEG;
        }
        if (name.endsWith(".png")) {
            return ImageEncoding.PNG;
        }
        if (name.endsWith(".jpx") || name.endsWith(".jp2")) {
            return ImageEncoding.JPEG2000;
        }
        if (name.endsWith(JBIG2_EXT) || name.endsWith(GBIG2_EXT)) {
            return ImageEncoding.JBIG2;
        }
        return ImageEncoding.RAW;
    }

    /**
     * 从图像字节流头部解析宽度和高度。
     *
     * <p>支持检测：PNG / JPEG / JPEG2000 / GIF / BMP / JBIG2。</p>
     *
     * @param data 图像字节流
     * @return [w, h] 数组，无法识别返回 {@code null}
     */
    static int[] readPictureSize(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        int[] size;
        size = readPngSize(data);
        if (size == null) {
            size = readJpegSize(data);
        }
        if (size == null) {
            size = readJpeg2000Size(data);
        }
        if (size == null) {
            size = readGifSize(data);
        }
        if (size == null) {
            size = readBmpSize(data);
        }
        // JBIG2 goes last because a stream without a file header has no signature to check.
        // Probing it earlier could misread bytes that belong to a signed format.
        if (size == null) {
            size = readJbig2Size(data);
        }
        // 尺寸必须为正数才有效
        if (size != null && size[0] > 0 && size[1] > 0) {
            return size;
        }
        logger.debug("[{}] 未识别的图像头，已跳过尺寸解析", "OFD2PDF");
        return null;
    }

    /**
     * 读取 PNG 尺寸
     */
    private static int[] readPngSize(byte[] data) {
        // Length 24 is needed to reach the four-byte height at offset 20. Width sits at offset 16,
        // and both are big-endian. Only the first four signature bytes are checked.
        if (data.length < 24) {
            return null;
        }
        if ((data[0] & 0xFF) == 0x89
                && data[1] == 'P'
                && data[2] == 'N'
                && data[3] == 'G') {
            int width = readInt(data, 16);
            int height = readInt(data, 20);
            return new int[]{width, height};
        }
        return null;
    }

    /**
     * 读取 JPEG 尺寸（搜索 SOF 帧头段）
     */
    static int[] readJpegSize(byte[] data) {
        if (data.length < 4
                || (data[0] & 0xFF) != 0xFF
                || (data[1] & 0xFF) != 0xD8) {
            return null;
        }
        int pos = 2;
        // Keeps pos + 8 inside the array, which covers every byte the SOF branch reads.
        while (pos + 9 < data.length) {
            // 找 0xFF 标记
            if ((data[pos] & 0xFF) != 0xFF) {
                pos++;
                continue;
            }
            int marker = data[pos + 1] & 0xFF;
            // RST / SOI / TEM 不带段长
            if (marker == 0xD8 || marker == 0x01
                    || (marker >= 0xD0 && marker <= 0xD7)) {
                pos += 2;
                continue;
            }
            int length = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            // SOF layout from pos: FF Cn, length (2 bytes), precision (1), height (2), width (2).
            // C4, C8 and CC share the range but carry no frame size.
            if (marker >= 0xC0 && marker <= 0xCF
                    && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                // 帧头 SOF0~SOF15（除 DHT/JPG/DAC），格式：length, 精度, 高, 宽
                int height = ((data[pos + 5] & 0xFF) << 8) | (data[pos + 6] & 0xFF);
                int width = ((data[pos + 7] & 0xFF) << 8) | (data[pos + 8] & 0xFF);
                return new int[]{width, height};
            }
            // A segment length counts its own two bytes, so anything below 2 is corrupt. Returning
            // here stops the loop from stalling or moving backwards.
            if (length < 2) {
                return null;
            }
            // Skips the marker plus the whole segment. For example, FF E0 with length 16 moves pos
            // forward by 18.
            pos += 2 + length;
        }
        return null;
    }

    /**
     * 读取 JPEG2000 尺寸（查找 JP2 的 {@code ihdr} 盒）。
     *
     * <p>简化实现：在前 200 字节内查找 {@code ihdr} 盒，读盒类型之后的 4 字节高度 +
     * 4 字节宽度。若未找到则返回 {@code null}。</p>
     */
    private static int[] readJpeg2000Size(byte[] data) {
        if (data.length < 45) {
            return null;
        }
        // ihdr box start: 4-byte length + 4-byte type
        for (int i = 4; i + 12 < data.length && i < 200; i++) {
            if ((data[i] & 0xFF) == 'i'
                    && data[i + 1] == 'h'
                    && data[i + 2] == 'd'
                    && data[i + 3] == 'r') {
                int height = readInt(data, i + 4);
                int width = readInt(data, i + 8);
                if (width > 0 && height > 0) {
                    return new int[]{width, height};
                }
            }
        }
        return null;
    }

    /**
     * 读取 GIF 尺寸
     */
    private static int[] readGifSize(byte[] data) {
        if (data.length < 10
                || data[0] != 'G'
                || data[1] != 'I'
                || data[2] != 'F') {
            return null;
        }
        // The GIF logical screen width and height are little-endian 16-bit values at offsets 6 and
        // 8.
        int width = (data[6] & 0xFF) | ((data[7] & 0xFF) << 8);
        int height = (data[8] & 0xFF) | ((data[9] & 0xFF) << 8);
        return new int[]{width, height};
    }

    /**
     * 读取 BMP 尺寸
     */
    private static int[] readBmpSize(byte[] data) {
        if (data.length < 26
                || data[0] != 'B'
                || data[1] != 'M') {
            return null;
        }
        // BMP 文件头 14 字节 + DIB 头首 4 字节标记长度
        int width = Math.abs(readIntLe(data, 18));
        int height = Math.abs(readIntLe(data, 22));
        return new int[]{width, height};
    }

    /**
     * 读 4 字节大端整数
     */
    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xFF) << 24)
                | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8)
                | (data[pos + 3] & 0xFF);
    }

    /**
     * 读 4 字节小端整数
     */
    private static int readIntLe(byte[] data, int pos) {
        return (data[pos] & 0xFF)
                | ((data[pos + 1] & 0xFF) << 8)
                | ((data[pos + 2] & 0xFF) << 16)
                | ((data[pos + 3] & 0xFF) << 24);
    }

    /**
     * 每个 ID 只记录一次 warning，避免日志洪水。
     */
    private void warnOnce(String resourceId, String message) {
        String key = resourceId == null ? "null" : resourceId;
        // putIfAbsent lets only one of several concurrent callers log. Keys are per ID, so a
        // second, different failure for the same ID is not logged. A null ID shares the key
        // "null".
        if (reported.putIfAbsent(key, Boolean.TRUE) == null) {
            logger.warn("[{}] {}", "OFD2PDF", message);
        }
    }

    // ==================== 数据容器 ====================

    /**
     * 已加载的图像资源数据
     *
     * <p>包含原始字节流 + 编码类型 + 像素尺寸，由 {@link ImageSource#load} 返回供
     * 渲染器消费。</p>
     */
    public static final class ImageData {

        /**
         * 资源 ID
         */
        private final String resourceId;

        /**
         * 编码策略
         */
        private final ImageEncoding encoding;

        /**
         * 像素宽度
         */
        private final int width;

        /**
         * 像素高度
         */
        private final int height;

        /**
         * 原始字节流
         */
        private final byte[] data;

        /**
         * 构造方法
         */
        ImageData(String resourceId, ImageEncoding encoding,
                  int width, int height, byte[] data) {
            this.resourceId = resourceId;
            this.encoding = encoding;
            this.width = width;
            this.height = height;
            this.data = data;
        }

        /**
         * 获取资源 ID
         *
         * @return 资源 ID
         */
        public String getResourceId() {
            return resourceId;
        }

        /**
         * 获取编码策略
         *
         * @return 编码策略
         */
        public ImageEncoding getEncoding() {
            return encoding;
        }

        /**
         * 获取像素宽度
         *
         * @return 像素宽度
         */
        public int getWidth() {
            return width;
        }

        /**
         * 获取像素高度
         *
         * @return 像素高度
         */
        public int getHeight() {
            return height;
        }

        /**
         * 获取原始字节流
         *
         * @return 原始字节流
         */
        public byte[] getData() {
            // Returns a fresh copy on every call, so callers cannot alter the stored bytes. The
            // constructor keeps the array it is given without copying.
            return data.clone();
        }

        /**
         * 判断是否原始 JPEG 字节（{@link ImageEncoding#JPEG} 且起始字节 FF D8）
         *
         * @return 是否原始 JPEG 字节
         */
        public boolean isRawJpeg() {
            return encoding == ImageEncoding.JPEG && isJpeg(data);
        }
    }

    // ==================== 工厂方法 ====================

    /**
     * 创建 {@link ImageData} 实例。
     */
    public static ImageData imageData(String resourceId, ImageEncoding encoding,
                                      int width, int height, byte[] data) {
        // Public entry point, because the ImageData constructor is package-private.
        return new ImageData(resourceId, encoding, width, height, data);
    }

    // ==================== JPEG 头校验 ====================

    /**
     * 判断字节流起始是否为 JPEG（FF D8）。
     *
     * @param data 字节数组
     * @return 是否为 JPEG
     */
    static boolean isJpeg(byte[] data) {
        // Needs at least four bytes, although only the first two are compared.
        return data != null && data.length > 3
                && (data[0] & 0xFF) == 0xFF
                && (data[1] & 0xFF) == 0xD8;
    }

    // ==================== JBIG2 尺寸探测 ====================

    /**
     * 从 JBIG2 字节流中读取页面信息段并返回 [w, h]。
     *
     * <p>支持无文件头和带文件头两种格式。仅解析页面信息段
     * （segment type 48），无需解码图像数据。</p>
     *
     * @param data JBIG2 字节流
     * @return [w, h] 数组，未识别返回 {@code null}
     */
    static int[] readJbig2Size(byte[] data) {
        if (data == null || data.length < 19) {
            return null;
        }
        int pos = jbig2SegmentStart(data);
        // A segment header is: 4-byte segment number, flags byte (type in the low 6 bits, bit 6
        // for a 4-byte page association), referred-to count in the top 3 bits of the next byte,
        // the referred-to segment numbers (1, 2 or 4 bytes each by this segment's number), the
        // page association (1 or 4 bytes), then a 4-byte big-endian data length.
        while (pos + 11 <= data.length) {
            long number = readInt32(data, pos) & 0xFFFFFFFFL;
            int type = data[pos + 4] & 0x3F;
            int referredToCount = (data[pos + 5] & 0xFF) >>> 5;
            int referredToSize = number <= 256 ? 1 : number <= 65536 ? 2 : 4;
            int dataStart = pos + 6 + referredToCount * referredToSize
                    + ((data[pos + 4] & 0x40) != 0 ? 4 : 1) + 4;
            if (dataStart > data.length) {
                return null;
            }
            int dataLength = readInt32(data, dataStart - 4);
            // A length with the top bit set reads as negative and ends the scan.
            if (dataLength < 0) {
                return null;
            }
            // Stops when the segment would run past the end of the input.
            if (dataStart + dataLength > data.length) {
                return null;
            }
            if (type == 48) {
                // Page information needs at least 8 data bytes to hold width and height.
                if (dataLength < 8) {
                    return null;
                }
                int width = readInt32(data, dataStart);
                int height = readInt32(data, dataStart + 4);
                // Each dimension must be in 1..100000. Otherwise no size is returned, even if
                // later segments exist.
                if (isSaneJbig2Dimension(width) && isSaneJbig2Dimension(height)) {
                    return new int[]{width, height};
                }
                return null;
            }
            pos = dataStart + dataLength;
        }
        return null;
    }

    private static int jbig2SegmentStart(byte[] data) {
        boolean hasFileHeader = (data[0] & 0xFF) == 0x97
                && (data[1] & 0xFF) == 'J'
                && (data[2] & 0xFF) == 'B'
                && (data[3] & 0xFF) == '2';
        // With the file header present (0x97 'J' 'B' '2'), segments follow the 8-byte ID, the flags
        // byte and, unless flags bit 1 marks the page count unknown, a 4-byte page count.
        // Otherwise they begin at 0.
        return hasFileHeader ? ((data[8] & 0x02) != 0 ? 9 : 13) : 0;
    }

    private static int readInt32(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static boolean isSaneJbig2Dimension(int value) {
        return value > 0 && value <= 100000;
    }
}
