/*
 * PageCache: each run of missing pages read at once, a short final page read again once the
 * length grows, changes marked against the last pause, and results from a source swapped mid-load
 * dropped.
 */
package com.quatebex.hexgrain.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

/**
 * Drives PageCache over MemorySource byte arrays and checks how loads turn into source reads and
 * how change marks follow the calls made between loads. A load fetches only pages it does not yet
 * hold, and it groups neighbouring missing pages into one read. readCalls, elementsRead and the
 * source's reads counter show how that happened. newPause, replaceSource and newArray each swap
 * the source before the next load, and which of them was called decides what that load compares
 * against.
 */
class PageCacheTest {

    /**
     * Returns an all-zero array of the given length with a 7 at changedAt. A negative changedAt
     * leaves it all zero, so two arrays from here differ only where one of them was marked.
     */
    private static MemorySource bytes(int length, int changedAt) {
        byte[] b = new byte[length];
        if (changedAt >= 0) {
            b[changedAt] = 7;
        }
        return MemorySource.ofBytes(b);
    }

    @Test
    void readsEachRunOfMissingPagesOnce() throws Exception {
        MemorySource s = bytes(PageCache.PAGE * 5 + 10, -1);
        PageCache c = new PageCache(s, s.length());
        c.load(PageCache.PAGE * 2, PageCache.PAGE * 2 + 1);
        // Worked: 5 full pages plus 10 elements make 6 pages. The earlier load already holds page
        // 2, so this one reads pages 0–1 and pages 3–5 as two runs. That gives 3 reads in all, and
        // elementsRead equals the length.
        c.load(0, s.length());
        assertEquals(3, s.reads.get());
        assertEquals(3, c.readCalls());
        assertEquals(s.length(), c.elementsRead());
        assertTrue(c.isLoaded(0, s.length()));
        assertEquals(0, c.get(s.length() - 1));
        assertEquals(-1, c.get(s.length()));

        // Built with length PAGE + 10, so its second page is short. After setLength, the load must
        // read that page again to reach element PAGE + 10.
        PageCache grown = new PageCache(s, PageCache.PAGE + 10);
        grown.load(0, PageCache.PAGE + 10);
        grown.setLength(s.length());
        grown.load(0, s.length());
        assertEquals(0, grown.get(PageCache.PAGE + 10));
    }

    @Test
    void marksChangesAgainstTheLastPauseOnly() throws Exception {
        PageCache c = new PageCache(bytes(1000, -1), 1000);
        c.load(0, 1000);
        c.newPause(bytes(1000, 600), 1000);
        c.load(0, 1000);
        assertTrue(c.isChanged(600));
        assertFalse(c.isChanged(599));
        assertEquals(1, c.changedCount());

        // The source is replaced with identical bytes and the mark stays, because the comparison
        // still runs against the first pause.
        c.replaceSource(bytes(1000, 600), 1000);
        c.load(0, 1000);
        assertTrue(c.isChanged(600));
        // This pause compares against the previous one, which also had 7 at index 600, so no marks
        // remain. The new element at index 1000 is not marked either.
        c.newPause(bytes(1001, 600), 1001);
        c.load(0, 1001);
        assertEquals(0, c.changedCount());
        // newArray leaves no marks, even though indexes 5 and 600 both differ from the previous
        // data.
        c.newArray(bytes(1001, 5), 1001);
        c.load(0, 1001);
        assertEquals(0, c.changedCount());
    }

    @Test
    void dropsWhatASwappedSourceReadAndFailsOnceResumed() throws Exception {
        // A one-slot holder lets the anonymous source reach a cache that is built after it.
        PageCache[] cache = new PageCache[1];
        ElementSource swapping = new ElementSource() {
            @Override
            public @NotNull ElementType type() {
                return ElementType.JAVA_BYTE;
            }

            @Override
            public long length() {
                return 10;
            }

            @Override
            public long @NotNull [] read(long offset, int count) {
                // Each read swaps the array while the load is running, so the cache drops what the
                // read returns: nothing is loaded and no read is counted.
                cache[0].newArray(bytes(10, 0), 10);
                return new long[count];
            }
        };
        cache[0] = new PageCache(swapping, 10);
        cache[0].load(0, 10);
        assertFalse(cache[0].isLoaded(0));
        assertEquals(0, cache[0].readCalls());

        // After a resume, load fails, and the text given here becomes the exception's message.
        cache[0].programResumed("running");
        assertEquals("running", assertThrows(ReadException.class, () -> cache[0].load(0, 10)).getMessage());
    }
}
