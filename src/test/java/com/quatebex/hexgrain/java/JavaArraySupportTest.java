/*
 * Licensed: primitive arrays read through JDI, and a heap ByteBuffer through its backing
 * array from position to limit, or its whole capacity.
 */
package com.quatebex.hexgrain.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatebex.hexgrain.Edt;
import com.quatebex.hexgrain.ExampleSession;
import com.quatebex.hexgrain.licence.Licence;
import com.quatebex.hexgrain.ui.HexTabPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Opens licensed tabs on the Java example session and checks the values JDI reads put in each
 * tab's cache. These cover int, char and long arrays, and a heap ByteBuffer whose shown range
 * starts at an offset into its backing array. The capacity box switches that buffer to its whole
 * backing array, and the test waits for the reload.
 */
class JavaArraySupportTest {

    @AfterEach
    void unlicense() {
        // Puts the licence back to its default so the next test starts unlicensed.
        Licence.setForTests(null);
    }

    @Test
    void arraysAndHeapBufferShowTheirElements() throws Exception {
        Licence.setForTests(true);
        try (ExampleSession ex = ExampleSession.java()) {
            HexTabPanel ints = ex.open("ints");
            assertEquals(8, ints.cache().length());
            // An int of -1 is held unsigned as 0xFFFFFFFF, and Integer.MIN_VALUE as 0x80000000.
            assertEquals(0xFFFFFFFFL, ints.cache().get(1));
            assertEquals(0x80000000L, ints.cache().get(3));
            HexTabPanel chars = ex.open("chars");
            // Chars are held as 16-bit code units, so element 12 holds only the high half of a
            // surrogate pair.
            assertEquals(0x263A, chars.cache().get(4));
            assertEquals(0xD83D, chars.cache().get(12));
            HexTabPanel longs = ex.open("longs");
            assertEquals(0x0123456789ABCDEFL, longs.cache().get(2));
            assertEquals(-1L, longs.cache().get(1));

            HexTabPanel heap = ex.open("heap");
            // Position to limit is 8 elements starting at backing-array offset 4.
            assertEquals(4, heap.resolution().base());
            assertEquals(8, heap.cache().length());
            assertEquals('4', heap.cache().get(0));
            Edt.run(heap.capacityBox()::doClick);
            // The reload is asynchronous. Afterwards the range starts at offset 0 and covers all
            // 16 elements.
            ExampleSession.waitFor(() -> heap.cache().length() == 16, "the whole capacity");
            ExampleSession.settle(heap);
            assertEquals(0, heap.resolution().base());
            assertEquals('0', heap.cache().get(0));
            assertEquals('F', heap.cache().get(15));
        }
    }
}
