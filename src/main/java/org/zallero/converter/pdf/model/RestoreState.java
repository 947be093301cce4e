package org.zallero.converter.pdf.model;

/**
 * 恢复图形状态指令（PDF 操作符 {@code Q}）。与 {@link SaveState} 配对使用。
 */
public final class RestoreState extends AbstractCommand {

    /** 单例：恢复指令无状态，复用同一实例即可。 */
    public static final RestoreState INSTANCE = new RestoreState();

    /**
     * Private so that INSTANCE stays the only object, which PdfPageContent's identity checks rely
     * on.
     */
    private RestoreState() {
        super(CoordSpace.PAGE);
    }

    @Override
    public String toString() {
        return "Q";
    }
}
