/*
 * Turns the first OFD font resource of a text element into a registered PDF font reference, and
 * caches each outcome in the shared registry under a key built from the font's name, its file
 * location and its bold/italic flags. On a cache miss it first reads the embedded font file, from
 * the OFD package or from loc as a plain path, and parses it at its TTC sub-font index. If that
 * fails, a system font is chosen by explicit path, then the alias table, then a filename scan of
 * several font roots, then a fixed serif or sans fallback list. When nothing loads, a font without
 * a file is created so the text can still be written.
 */
package org.zallero.converter.pdf.font;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.zallero.converter.font.TrueTypeFont;
import org.zallero.converter.pdf.render.RenderContext;
import org.zallero.core.text.font.CT_Font;
import org.zallero.reader.ResourceLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 字体选择器实现
 * <p>
 * 依据字形资源选择策略并返回字体资源引用
 *
 */
public final class FontSelectorImpl implements FontSelector {

    private static final Logger logger = LoggerFactory.getLogger(FontSelectorImpl.class);

    /**
     * TrueType Collection（TTC）文件的内部子字体索引分隔符，例如 {@code fonts/huawen.ttc#2}
     */
    private static final String TTC_INDEX_SEPARATOR = "#";

    /**
     * OFD 文件定位器，用于读取内嵌字体文件
     */
    private final ResourceLocator locator;

    /**
     * 已解析字体的注册表
     */
    private final TrueTypePdfFont.Registry registry;

    /**
     * 字体名称解析函数，「字体名称 → OFD 字体资源」
     * <p>
     * 由 {@link #fontResolver(Function)} 注入，见 {@link #resolveFont}
     */
    private Function<String, CT_Font> fontResolver;


    /**
     * 构造函数
     *
     * @param locator  OFD 文件的资源定位器
     * @param registry 字体注册表（可为 null，则新建一个）
     */
    public FontSelectorImpl(ResourceLocator locator, TrueTypePdfFont.Registry registry) {
        this.locator = locator;
        // A null registry is replaced so that select can always call lookup, resolved and
        // register. Passing one registry to several selectors makes them share its cached fonts
        // and its allocated resource names.
        this.registry = registry == null ? new TrueTypePdfFont.Registry() : registry;
    }

    /**
     * 构造函数
     *
     * @param locator OFD 文件的资源定位器
     */
    public FontSelectorImpl(ResourceLocator locator) {
        this(locator, new TrueTypePdfFont.Registry());
    }

    /**
     * 返回字体注册表
     *
     * @return 字体注册表
     */
    public TrueTypePdfFont.Registry getRegistry() {
        return registry;
    }

    /**
     * 将字体名称解析为所代表的字体资源
     *
     * @param ref 字体名称
     * @return 字体资源，未设置解析函数或名称为 null 时返回 null
     */
    public Object resolveFont(String ref) {
        // Without a resolver set through fontResolver, every name resolves to null. Otherwise the
        // resolver's own result, including null, is returned unchanged.
        if (fontResolver == null || ref == null) {
            return null;
        }
        return fontResolver.apply(ref);
    }

    /**
     * 设置字体名称解析函数
     *
     * @param resolver 字体名称解析函数，「字体名称 → OFD 字体资源」
     * @return 字体选择器自身，方便链式调用
     */
    public FontSelectorImpl fontResolver(Function<String, CT_Font> resolver) {
        this.fontResolver = resolver;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PdfFontRef select(List<?> fontResources, RenderContext context) {
        // Only the first resource in the list is used and the others are ignored. A null return
        // means no font could be chosen.
        if (fontResources == null || fontResources.isEmpty()) {
            logger.warn("文字图元没有引用字体资源，无法写出文字");
            return null;
        }
        Object res = fontResources.get(0);
        if (!(res instanceof CT_Font)) {
            logger.warn("文字图元的字体资源类型不支持：{}", res == null ? "null" : res.getClass().getName());
            return null;
        }
        CT_Font ctFont = (CT_Font) res;

        String cacheKey = cacheKey(ctFont);
        // The key ignores font size, so the same face used at different sizes is resolved only
        // once. A cache hit re-registers the cached font instead of reading and parsing the file
        // again.
        TrueTypePdfFont font = registry.lookup(cacheKey);
        if (font != null) {
            // 已解析过，直接登记
            return registry.register(font);
        }

        font = doSelect(ctFont);
        // The result is stored before it is registered, so later calls with an equal key never
        // repeat the file reads and directory scans. This holds even when the result was a
        // substitute or a font without a file.
        registry.resolved(cacheKey, font);
        return registry.register(font);
    }

    /**
     * 执行实际字体选择流程
     *
     * @param ctFont OFD 字体资源
     * @return 对应的 PDF 字体对象
     */
    private TrueTypePdfFont doSelect(CT_Font ctFont) {
        String name = safeName(ctFont);
        byte[] bytes = readEmbeddedFont(ctFont);
        // The index comes from a trailing #digits on loc, so fonts/a.ttc#2 gives 2. Without such a
        // suffix it is 0, the first face.
        int index = ttcIndexOf(ctFont);
        if (bytes != null) {
            try {
                // Parse errors of any kind, including runtime errors from malformed data, fall
                // through to substitution instead of aborting the conversion.
                TrueTypePdfFont font = TrueTypePdfFont.create(registry.allocateResourceName(), bytes, index, false);
                logger.debug("嵌入 OFD 内嵌字体：{} → {}", name, font);
                return font;
            } catch (IOException | RuntimeException e) {
                logger.warn("OFD 内嵌字体 {} 无法嵌入（{}），改用替代字体", name, e.getMessage());
            }
        } else {
            logger.warn("字形资源 {} 没有可用的内嵌字体文件，改用替代字体", name);
        }
        // Reached both when no bytes were found and when embedding the bytes failed.
        return substitute(ctFont);
    }

    /**
     * 为 OFD 字体寻找系统替代字体并嵌入 PDF
     *
     * @param ctFont OFD 字体资源
     * @return 代表字体，找不到可用字体时返回无文件字体
     */
    private TrueTypePdfFont substitute(CT_Font ctFont) {
        String name = safeName(ctFont);
        Path match = matchSystemFont(ctFont);
        if (match == null) {
            logger.warn("字体 {} 没有找到可用的替代字体，文字将按缺省字形写出", name);
            // A font without a file still gets its own resource name, so text that refers to it is
            // written with default glyphs.
            return TrueTypePdfFont.withoutFontFile(registry.allocateResourceName(), name, true);
        }
        try {
            byte[] bytes = Files.readAllBytes(match);
            // System files are always parsed at face index 0, even a .ttc, because the matcher
            // returns only a path and no sub-font index.
            TrueTypePdfFont font = TrueTypePdfFont.create(registry.allocateResourceName(), bytes, 0, true);
            logger.warn("字体 {} 使用替代字体 {}（{}）", name, font.getFamilyName(), match.getFileName());
            return font;
        } catch (IOException | RuntimeException e) {
            logger.warn("替代字体 {} 加载失败（{}），文字将按缺省字形写出", match, e.getMessage());
            return TrueTypePdfFont.withoutFontFile(registry.allocateResourceName(), name, true);
        }
    }

    /**
     * 为字体寻找系统替代字体
     *
     * @param ctFont OFD 字体资源
     * @return 找到合适字体的路径，找不到返回 null
     */
    private static Path matchSystemFont(CT_Font ctFont) {
        // family falls back to safeName, which prefers FontName. When FamilyName is empty, both
        // queries below are the same string and each stage simply tries it twice.
        String family = firstNonEmpty(ctFont.getFamilyName(), safeName(ctFont));
        String name = safeName(ctFont);
        // A null Boolean attribute counts as false.
        boolean bold = Boolean.TRUE.equals(ctFont.getBold());
        boolean italic = Boolean.TRUE.equals(ctFont.getItalic());
        boolean serif = Boolean.TRUE.equals(ctFont.getSerif());

        // 字体名/字族名本身是字体文件路径
        for (String q : new String[] { family, name }) {
            Path f = existingFontFile(q);
            if (f != null) {
                return f;
            }
        }

        // 中文及常见西文字体名称别名
        for (String q : new String[] { family, name }) {
            Path f = matchAlias(q, bold, italic);
            if (f != null) {
                return f;
            }
        }

        // 按字体名/字族名关键字扫描系统字体目录
        for (String q : new String[] { family, name }) {
            // An empty key is skipped because it is contained in every font filename and would
            // match the first font found. A null key would fail at toLowerCase.
            if (q == null || q.isEmpty()) {
                continue;
            }
            Path f = matchByName(q, bold, italic);
            if (f != null) {
                return f;
            }
        }

        // 兜底：按衬线/非衬线选取系统默认字体
        List<String> fallbacks = new ArrayList<>();
        // The fallback paths are resolved only against /usr/share/fonts. Where that directory
        // lacks them, this stage finds nothing and the caller creates a font without a file.
        if (serif) {
            fallbacks.add("serif/SimSun.ttf");
            fallbacks.add("serif/NotoSerifCJK-Regular.ttc");
        } else {
            fallbacks.add("truetype/wqy/wqy-microhei.ttc");
            fallbacks.add("truetype/arphic/uming.ttc");
            fallbacks.add("truetype/dejavu/DejaVuSans.ttf");
        }
        for (String rel : fallbacks) {
            Path f = Paths.get("/usr/share/fonts").resolve(rel);
            if (Files.isRegularFile(f)) {
                return f;
            }
        }
        return null;
    }

    /** 系统字体目录根（按平台取可用的那几个） */
    private static final String[] SYSTEM_FONT_ROOTS = {
            "/usr/share/fonts",
            "/usr/local/share/fonts",
            "/mnt/c/Windows/Fonts",
            "/Library/Fonts",
            "C:/Windows/Fonts",
    };

    /**
     * 字体名称 → 文件名关键字
     * 用于把 OFD 中的系统字体常用名映射到常见字体文件上
     * <p>
     * 关键字列表（优先常规体，粗体时追加 bd）
     */
    private static final String[][] CJK_FONT_ALIASES = {
            { "宋体", "simsun" }, { "新宋体", "simsun" }, { "simsun", "simsun" },
            { "黑体", "simhei" }, { "simhei", "simhei" },
            { "楷体", "simkai" }, { "楷体_gb2312", "simkai" }, { "kaiti", "simkai" }, { "simkai", "simkai" },
            { "仿宋", "simfang" }, { "仿宋_gb2312", "simfang" }, { "simfang", "simfang" },
            { "微软雅黑", "msyh" }, { "microsoftyahei", "msyh" },
            { "等线", "deng" }, { "dengxian", "deng" },
            { "隶书", "simli" }, { "幼圆", "simyou" },
            { "华文行楷", "stxingka" }, { "华文楷体", "stkaiti" },
            { "华文宋体", "stsong" }, { "华文黑体", "stheiti" },
            // 常见西文字体的等价开源字体
            { "couriernew", "liberationmono" }, { "courier", "liberationmono" },
            { "arial", "liberationsans" }, { "helvetica", "liberationsans" },
            { "timesnewroman", "liberationserif" }, { "times", "liberationserif" },
    };

    /**
     * 已存在的具体字体文件（family 本身是文件路径或文件名）
     *
     * @param q 字体名
     * @return 字体文件路径，非文件返回 null
     */
    private static Path existingFontFile(String q) {
        if (q == null || q.isEmpty()) {
            return null;
        }
        String s = q.trim();
        // A query counts as a path only if it contains a slash, a backslash or a drive prefix such
        // as C:, so plain family names never touch the file system here.
        if (s.indexOf('/') < 0 && s.indexOf('\\') < 0 && !s.matches("^[A-Za-z]:.*")) {
            // 不像是路径（纯家族名），不当作文件
            return null;
        }
        Path p = Paths.get(s);
        // If the path is not an existing font file, its last segment is searched for by name in
        // the system roots. For example, fonts/abc.ttf becomes a scan for filenames containing
        // abc.ttf.
        if (isFontFile(p)) {
            return p;
        }
        Path file = p.getFileName();
        return file == null ? null : matchByName(file.toString(), false, false);
    }

    /**
     * 字体名称别名 → 系统字体文件
     *
     * @param q 字体名称
     * @return 系统字体文件路径，找不到返回 null
     */
    private static Path matchAlias(String q, boolean bold, boolean italic) {
        if (q == null || q.isEmpty()) {
            return null;
        }
        // The name is lower-cased and all whitespace is removed before an exact comparison, so
        // 'Times New Roman' matches the key timesnewroman.
        String key = q.trim().toLowerCase().replaceAll("\\s+", "");
        for (String[] kv : CJK_FONT_ALIASES) {
            // Only the first row with an equal key is used. Once a row matches, the method returns
            // even if no file was found, and the later stages of matchSystemFont handle the miss.
            if (!key.equals(kv[0])) {
                continue;
            }
            // 优先粗体关键字（如 simsunbd / msyhbd，文件名本身不带 bold），
            // 再找文件名带 bold 的粗体（如 LiberationSans-Bold），都找不到再退回常规体
            String stem = kv[1];
            // For a bold request it tries stem+bd with no bold filter, then stem with bold in the
            // filename, then the regular stem. A non-bold request makes only the first call.
            String candidate = bold ? stem + "bd" : stem;
            Path f = matchByName(candidate, false, italic);
            if (f == null && bold) {
                f = matchByName(stem, true, italic);
            }
            if (f == null && bold) {
                f = matchByName(stem, false, italic);
            }
            return f;
        }
        return null;
    }

    /**
     * 按关键字扫描系统字体目录，文件名（小写）包含去空白后的 name 即匹配
     * <p>
     * 在内层逻辑中遍历文件，内层逻辑会将不满足 bold / italic 特征的字体过滤掉；
     * 未要求粗体 / 斜体时，文件名不带这些特征的字体优先
     *
     * @param name   字体名
     * @param bold   是否为粗体字
     * @param italic 是否为斜体字
     * @return 字体文件路径，找不到返回 null
     */
    private static Path matchByName(String name, boolean bold, boolean italic) {
        // Matching is a substring test against the lower-cased filename, with whitespace stripped
        // from the key. So the key abc also matches abcbd.ttf or xabc.otf.
        String key = name.toLowerCase();
        // Roots are searched in array order and missing roots are skipped. The first root with any
        // match wins, even if a later root holds a better-ranked file.
        for (String root : SYSTEM_FONT_ROOTS) {
            Path dir = Paths.get(root);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            // The walk goes at most 4 levels below each root. A walk error, including an unchecked
            // one raised while streaming, is logged at debug and the next root is tried.
            try (Stream<Path> walk = Files.walk(dir, 4)) {
                Path found = walk
                        .filter(Files::isRegularFile)
                        .filter(p -> {
                            String fn = p.getFileName().toString().toLowerCase();
                            if (!(fn.endsWith(".ttf") || fn.endsWith(".ttc") || fn.endsWith(".otf"))) {
                                return false;
                            }
                            // A requested style is a hard filter: bold needs bold in the filename,
                            // and italic needs italic or oblique. A style that was not requested
                            // only ranks a file lower in the ordering below.
                            boolean boldOk = !bold || fn.contains("bold");
                            boolean italicOk = !italic || fn.contains("italic") || fn.contains("oblique");
                            return boldOk && italicOk && fn.contains(key.replaceAll("\\s+", ""));
                        })
                        // 未要求的粗体/斜体文件靠后（LiberationSans-Regular.ttf 先于 LiberationSans-Bold.ttf），
                        // 其次文件名最短者（DejaVuSans.ttf 先于 DejaVuSansCondensed.ttf）
                        .min(Comparator.comparing((Path p) -> {
                            String fn = p.getFileName().toString().toLowerCase();
                            // false sorts before true, so files carrying a bold or italic marker
                            // that was not requested lose to plain ones. Ties go to the shorter
                            // filename.
                            return !bold && fn.contains("bold")
                                    || !italic && (fn.contains("italic") || fn.contains("oblique"));
                        }).thenComparingInt(p -> p.getFileName().toString().length()))
                        .orElse(null);
                if (found != null) {
                    return found;
                }
            } catch (IOException | RuntimeException e) {
                logger.debug("扫描系统字体目录失败：{}", root, e);
            }
        }
        return null;
    }

    /**
     * 读取 OFD 内嵌字体文件的二进制数据
     * <p>
     * 先经资源定位器从 OFD 包内读取；读取不到时，再把 FontFile.loc 当作文件路径读取
     *
     * @param ctFont OFD 字体资源
     * @return 字体文件二进制数据，读取不到时返回 null
     */
    private byte[] readEmbeddedFont(CT_Font ctFont) {
        if (ctFont.getFontFile() == null || ctFont.getFontFile().getLoc() == null) {
            return null;
        }
        // The #index suffix is stripped so that both the package lookup and the path read use the
        // bare file name.
        String loc = splitTtc(ctFont.getFontFile().getLoc())[0];
        if (locator != null) {
            // A missing entry gives a null stream, which try-with-resources accepts. Errors,
            // including a runtime failure from locator.getFile, are logged at debug, and the
            // plain-path read below is tried instead.
            try (InputStream in = locator.getFile(loc).toFile().exists()
                    ? Files.newInputStream(locator.getFile(loc))
                    : null) {
                if (in != null) {
                    byte[] bytes = IOUtils.toByteArray(in);
                    // An empty file counts as not found, so the fallback read below still runs.
                    if (bytes.length > 0) {
                        return bytes;
                    }
                }
            } catch (IOException | RuntimeException e) {
                logger.debug("从 OFD 包内读取字体失败：{}", loc, e);
            }
        }

        // Also reached after a failed package read, which lets loc name a font file on the local
        // disk. Only regular .ttf, .ttc or .otf files are read.
        Path p = Paths.get(loc);
        if (isFontFile(p)) {
            try {
                return Files.readAllBytes(p);
            } catch (IOException e) {
                logger.warn("读取字体文件失败：{}（{}）", loc, e.getMessage());
            }
        }
        return null;
    }

    /**
     * 是否为字体文件（.ttf / .ttc / .otf 的普通文件）
     *
     * @param p 文件路径
     * @return true - 字体文件
     */
    private static boolean isFontFile(Path p) {
        Path file = p.getFileName();
        if (file == null) {
            return false;
        }
        String fn = file.toString().toLowerCase();
        // The extension test is case-insensitive, so A.TTF passes if it exists as a regular file.
        return (fn.endsWith(".ttf") || fn.endsWith(".ttc") || fn.endsWith(".otf")) && Files.isRegularFile(p);
    }

    /**
     * 抽取 OFD 字体 loc 中的 TTC 子字体索引（fonts/wqy.ttc#1 → 1），
     * 非 TTC / 索引非法时返回 0
     *
     * @param ctFont OFD 字体资源
     */
    private static int ttcIndexOf(CT_Font ctFont) {
        if (ctFont.getFontFile() == null || ctFont.getFontFile().getLoc() == null) {
            return 0;
        }
        try {
            // splitTtc returns only an all-digit index, but a value too large for int still throws
            // NumberFormatException, which maps to 0.
            return Integer.parseInt(splitTtc(ctFont.getFontFile().getLoc())[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 拆分 OFD 字体 loc 中的 TTC 子字体索引
     * <p>
     * 例：fonts/huawen.ttc#2 → [fonts/huawen.ttc, "2"]；非 TTC 字体 → [loc, "0"]
     *
     * @param loc FontFile.loc
     * @return [字体文件相对路径, 子字体索引]
     */
    private static String[] splitTtc(String loc) {
        int sep = loc.lastIndexOf(TTC_INDEX_SEPARATOR);
        // A # at position 0 or at the very end is not treated as a separator, so #2 and a.ttc#
        // stay whole with index 0.
        if (sep <= 0 || sep == loc.length() - 1) {
            return new String[] { loc, "0" };
        }
        String idx = loc.substring(sep + 1);
        // A non-digit suffix such as a.ttf#x keeps the whole loc, so the file is looked up with
        // the # included.
        if (!idx.chars().allMatch(Character::isDigit)) {
            return new String[] { loc, "0" };
        }
        return new String[] { loc.substring(0, sep), idx };
    }

    /**
     * 字体缓存键
     * <p>
     * 字体选择结果由字体名称、文件标识、粗体/斜体决定，与字号无关
     *
     * @param ctFont OFD 字体资源
     * @return 缓存键
     */
    private static String cacheKey(CT_Font ctFont) {
        // A null loc becomes the text null, while a missing FontFile becomes an empty string,
        // which keeps the two cases apart. For example, name A, loc f.ttf, bold only gives
        // A|f.ttf|true|false.
        String loc = ctFont.getFontFile() == null ? "" : String.valueOf(ctFont.getFontFile().getLoc());
        return safeName(ctFont)
                + "|" + loc
                + "|" + Boolean.TRUE.equals(ctFont.getBold())
                + "|" + Boolean.TRUE.equals(ctFont.getItalic());
    }

    /**
     * 安全读取字体资源名称，字体名称不可用时退回字族名
     *
     * @param ctFont OFD 字体资源
     * @return 字体资源名称，两者都没有时返回空串
     */
    private static String safeName(CT_Font ctFont) {
        // Getter exceptions are swallowed so a faulty resource still gets a name. A non-empty
        // FontName wins, otherwise FamilyName, otherwise an empty string.
        try {
            String fontName = ctFont.getFontName();
            if (fontName != null && !fontName.isEmpty()) {
                return fontName;
            }
        } catch (RuntimeException e) {
            logger.debug("读取 FontName 失败", e);
        }
        try {
            String familyName = ctFont.getFamilyName();
            return familyName == null ? "" : familyName;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * 返回第一个非空的字符串
     *
     * @param values 候选字符串
     * @return 第一个非空的字符串，都为空时返回 null
     */
    private static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    /**
     * 探测字体数据的字族名
     *
     * @param fontData 字体文件二进制内容
     * @return 字体的字族名，解析失败时返回 null
     */
    public static String probeFamilyName(byte[] fontData) {
        try {
            // Any parse failure, checked or runtime, yields null. A parsed font whose fontFamily
            // is null also yields null, so callers cannot tell the two apart.
            TrueTypeFont ttf = new TrueTypeFont().parse(fontData);
            return ttf.fontFamily;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

}
