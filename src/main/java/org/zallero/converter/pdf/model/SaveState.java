package org.zallero.converter.pdf.model;

/**
 * 保存图形状态指令（PDF 操作符 {@code q}）。与 {@link RestoreState} 配对使用。
 */
public final class SaveState extends AbstractCommand {

    /** 单例：保存指令无状态，复用同一实例即可。 */
    public static final SaveState INSTANCE = new SaveState();

    /**
     * Private so that INSTANCE stays the only object, which PdfPageContent's identity checks rely
     * on.
     */
    private SaveState() {
        super(CoordSpace.PAGE);
    }

    @Override
    public String toString() {
        return "q";
    }
}
