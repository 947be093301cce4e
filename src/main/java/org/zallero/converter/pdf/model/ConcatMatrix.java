package org.zallero.converter.pdf.model;

/**
 * 坐标变换：将一个仿射矩阵乘入当前坐标系。
 * <p>
 * 对应 PDF 操作符 {@code cm}。
 */
public final class ConcatMatrix extends AbstractCommand {

    /** 待乘入的变换矩阵（页空间） */
    private final AffineMatrix matrix;

    /**
     * 构造坐标变换命令
     *
     * @param matrix 待乘入的坐标空间变换矩阵
     */
    public ConcatMatrix(AffineMatrix matrix) {
        // This command is always in page space; no constructor accepts another space.
        super(CoordSpace.PAGE);
        // Null is rejected here, so every cm this command produces has a matrix.
        if (matrix == null) {
            throw new IllegalArgumentException("变换矩阵不能为空");
        }
        this.matrix = matrix;
    }

    /** 取当前要乘入的变换矩阵 */
    public AffineMatrix getMatrix() {
        return matrix;
    }

    @Override
    public String toString() {
        return "cm " + matrix;
    }
}
