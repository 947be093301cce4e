package org.zallero.converter.pdf.model;

/**
 * 形式对象引用：在当前图形状态上调用一个 PDF 形式对象（XObject 子类型 /Form）。
 * <p>
 * 对应 PDF 操作符 {@code cm + Do}。
 */
public final class FormCommand extends AbstractCommand {

    /** 形式对象在资源字典中的名字（如 {@code Form1}） */
    private final String formRef;

    /** 此次调用附加的放置变换（null 时为单位矩阵） */
    private final AffineMatrix placementMatrix;

    /**
     * 构造表单引用命令
     *
     * @param formRef 形式对象资源名
     * @param placementMatrix 放置变换矩阵（可为 null，退化为单位矩阵）
     */
    public FormCommand(String formRef, AffineMatrix placementMatrix) {
        // Form calls are always placed in page space.
        super(CoordSpace.PAGE);
        // The name is what Do refers to in the resource dictionary, so null or empty is rejected.
        if (formRef == null || formRef.isEmpty()) {
            throw new IllegalArgumentException("表单资源标识不能为空");
        }
        this.formRef = formRef;
        // A null placement becomes the identity, so getPlacementMatrix never returns null and the
        // form is drawn unmoved.
        this.placementMatrix = (placementMatrix == null) ? AffineMatrix.IDENTITY : placementMatrix;
    }

    /** 取形式对象资源名 */
    public String getFormRef() {
        return formRef;
    }

    /** 取放置变换矩阵 */
    public AffineMatrix getPlacementMatrix() {
        return placementMatrix;
    }

    @Override
    public String toString() {
        return "Form(" + formRef + ", " + placementMatrix + ")";
    }
}
