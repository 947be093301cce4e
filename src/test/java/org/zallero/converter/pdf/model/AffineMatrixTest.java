/*
 * Checks AffineMatrix composition order, point transforms, inversion and value equality.
 */
package org.zallero.converter.pdf.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AffineMatrixTest {

    @Test
    void multiplyAppliesThisFirstThenOther() {
        AffineMatrix scale = AffineMatrix.scale(2, 3);
        AffineMatrix move = AffineMatrix.translate(10, 20);
        // 先缩放后平移：(1,1) → (2,3) → (12,23)
        assertArrayEquals(new double[]{12, 23}, scale.multiply(move).transform(1, 1), 1e-9);
        // 先平移后缩放：(1,1) → (11,21) → (22,63)
        assertArrayEquals(new double[]{22, 63}, move.multiply(scale).transform(1, 1), 1e-9);
        // This matrix maps (x, y) to (-y, x), so (1, 2) goes to (-2, 1).
        AffineMatrix rot = new AffineMatrix(0, 1, -1, 0, 0, 0);
        assertArrayEquals(new double[]{-2, 1}, rot.transform(1, 2), 1e-9);
        // Rotating, then scaling by (2, 3), then moving gives the entries (0, 3, -2, 0, 10, 20),
        // which are compared with equals.
        assertEquals(new AffineMatrix(0, 3, -2, 0, 10, 20), rot.multiply(scale).multiply(move));
    }

    @Test
    void inverseUndoesTheMatrixAndRejectsSingular() {
        AffineMatrix m = new AffineMatrix(2, 1, -1, 3, 5, -7);
        double[] p = m.transform(4, 9);
        assertArrayEquals(new double[]{4, 9}, m.inverse().transform(p[0], p[1]), 1e-9);
        assertEquals(AffineMatrix.IDENTITY, AffineMatrix.translate(3, 4).multiply(AffineMatrix.translate(-3, -4)));

        // Rows (1, 2) and (2, 4) are proportional, so the determinant 1*4 - 2*2 is 0; a NaN entry
        // also counts as not invertible.
        AffineMatrix singular = new AffineMatrix(1, 2, 2, 4, 0, 0);
        assertFalse(singular.isInvertible());
        assertFalse(new AffineMatrix(Double.NaN, 0, 0, 1, 0, 0).isInvertible());
        assertThrows(IllegalStateException.class, singular::inverse);
    }
}
