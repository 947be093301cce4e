/*
 * Describes a PDF action without PDFBox types: a type plus at most one payload, which is a
 * destination, a URI or an attachment ID. Instances come only from the static factories. Three of
 * them reject a missing payload for GOTO, URI and GOTO_A. skipped builds a payload-free action
 * that writers can detect through isSkipped.
 */
package org.zallero.converter.pdf.structure;

/**
 * PDF 动作的中立描述（内部 IR）。
 *
 * <p>覆盖书签/注释常见动作；{@link Type#SOUND} 与 {@link Type#MOVIE} 标记为跳过。</p>
 */
public final class PdfAction
{
    /**
     * 动作类型（对应 PDF {@code /S} 关键字）。
     */
    public enum Type
    {
        /**
         * 文档内跳转，由 {@link PdfDestination} 描述目标。
         */
        GOTO,
        /**
         * 外部链接，由 {@link #uri} 描述 URL。
         */
        URI,
        /**
         * OFD 附件引用。
         */
        GOTO_A,
        /**
         * OFD 声音动作，PDF 无直接对应，需跳过。
         */
        SOUND,
        /**
         * OFD 影片动作，PDF 无直接对应，需跳过。
         */
        MOVIE
    }

    /**
     * Only the field matching the type is set by the factories; the other payload fields stay
     * null.
     */
    private final Type type;
    private final PdfDestination destination;
    private final String uri;
    private final String attachmentId;

    private PdfAction(Type type,
                      PdfDestination destination,
                      String uri,
                      String attachmentId)
    {
        this.type = type;
        this.destination = destination;
        this.uri = uri;
        this.attachmentId = attachmentId;
    }

    /**
     * 创建 GoTo 动作。
     */
    public static PdfAction gotoDestination(PdfDestination destination)
    {
        // Throwing here means gotoDestination never produces a GOTO without a destination; only
        // skipped(GOTO) can build one.
        if (destination == null)
        {
            throw new IllegalArgumentException("跳转目标不能为空");
        }
        return new PdfAction(Type.GOTO, destination, null, null);
    }

    /**
     * 创建 URI 外链动作。
     *
     * @param uri URI 字符串，不能为空白
     */
    public static PdfAction uri(String uri)
    {
        // A whitespace-only string such as "  " is rejected, while a non-blank URI is stored
        // untrimmed.
        if (uri == null || uri.trim().isEmpty())
        {
            throw new IllegalArgumentException("外部链接不能为空");
        }
        return new PdfAction(Type.URI, null, uri, null);
    }

    /**
     * 创建 GoToA 附件引用（中立表示）。
     *
     * @param attachmentId 附件标识，不能为空白
     */
    public static PdfAction gotoAttachment(String attachmentId)
    {
        // The identifier is stored as given, including any surrounding spaces.
        if (attachmentId == null || attachmentId.trim().isEmpty())
        {
            throw new IllegalArgumentException("附件标识不能为空");
        }
        return new PdfAction(Type.GOTO_A, null, null, attachmentId);
    }

    /**
     * 创建仅带类型、无目标的动作占位。
     */
    public static PdfAction skipped(Type type)
    {
        // The type is not checked, so skipped(GOTO) yields an action with no destination that
        // isSkipped still reports as false.
        return new PdfAction(type, null, null, null);
    }

    public Type getType()
    {
        return type;
    }

    public PdfDestination getDestination()
    {
        return destination;
    }

    public String getUri()
    {
        return uri;
    }

    public String getAttachmentId()
    {
        return attachmentId;
    }

    /**
     * @return 当前动作是否需要跳过（声音/影片）
     */
    public boolean isSkipped()
    {
        // Only SOUND and MOVIE count; a null type gives false.
        return type == Type.SOUND || type == Type.MOVIE;
    }

    @Override
    public String toString()
    {
        return "PdfAction{" + type
                + ", destination=" + destination
                + ", uri=" + uri
                + ", attachmentId=" + attachmentId
                + '}';
    }
}
