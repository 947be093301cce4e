/*
 * Checks that deltaAt(i) returns the (i-1)th delta, so index 0, any index past size and the EMPTY
 * queue all yield 0.
 */
package org.zallero.converter.pdf.render.text;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DeltaQueueTest {

    @Test
    void deltaAtReadsThePreviousGapAndIsZeroOutOfRange() {
        DeltaQueue q = new DeltaQueue(Arrays.asList(1.5, 2.0, 3.0));
        assertEquals(3, q.size());
        // 第 1 个输出字用第 0 个增量
        assertEquals(1.5, q.deltaAt(1));
        assertEquals(3.0, q.deltaAt(3));
        assertEquals(0.0, q.deltaAt(0));
        assertEquals(0.0, q.deltaAt(4));
        assertEquals(0.0, DeltaQueue.EMPTY.deltaAt(1));
    }
}
