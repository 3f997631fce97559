/*
 * Finder: patterns parsed per element type, matches that straddle a chunk boundary found in both
 * directions, and overlapping matches counted and ranked.
 */
package com.quatebex.hexgrain.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FinderTest {

    /**
     * Parse must throw IllegalArgumentException for input it refuses; the helper returns the
     * exception's message so that the test can compare the exact wording.
     */
    private static String reason(String input, Finder.Mode mode, ElementType type) {
        return assertThrows(IllegalArgumentException.class, () -> Finder.parse(input, mode, type)).getMessage();
    }

    @Test
    void parsesPatternsForEachTypeOrSaysWhy() {
        // A 0x prefix and spaces between the byte pairs are both accepted.
        assertArrayEquals(new long[]{0xDE, 0xAD}, Finder.parse("0xDE AD", Finder.Mode.HEX, ElementType.JAVA_BYTE));
        // For byte types, text is encoded as UTF-8, so é becomes the two bytes C3 A9.
        assertArrayEquals(new long[]{0xC3, 0xA9}, Finder.parse("é", Finder.Mode.TEXT, ElementType.CS_BYTE));
        // For char, text becomes UTF-16 units, so the emoji becomes its surrogate pair.
        assertArrayEquals(new long[]{0xD83D, 0xDE00}, Finder.parse("\ud83d\ude00", Finder.Mode.TEXT, ElementType.JAVA_CHAR));
        // For short, each space-separated hex value is one element rather than a pair of bytes.
        assertArrayEquals(new long[]{0xFFFF, 1}, Finder.parse("FFFF 1", Finder.Mode.HEX, ElementType.JAVA_SHORT));
        assertEquals("1FFFF does not fit in short", reason("1FFFF", Finder.Mode.HEX, ElementType.JAVA_SHORT));
        // An odd digit count is refused for byte patterns.
        assertEquals("A hex pattern needs two digits per byte", reason("ABC", Finder.Mode.HEX, ElementType.JAVA_BYTE));
        assertEquals("Not a hex pattern: XY", reason("XY", Finder.Mode.HEX, ElementType.JAVA_BYTE));
        assertEquals("Not a hex value: G1", reason("G1", Finder.Mode.HEX, ElementType.JAVA_INT));
        // Text mode is refused for element types other than bytes and chars.
        assertEquals("Text search works on byte and char arrays; use Hex for int[]",
                reason("a", Finder.Mode.TEXT, ElementType.JAVA_INT));
        assertEquals("Type a hex pattern or text to find", reason("", Finder.Mode.HEX, ElementType.JAVA_BYTE));
    }

    @Test
    void findsMatchesAcrossChunkBoundariesBothWays() throws Exception {
        byte[] data = new byte[Finder.CHUNK * 2 + 10];
        // At CHUNK - 2, the four-byte needle has two bytes on each side of the first chunk
        // boundary; a second copy ends the data.
        int straddle = Finder.CHUNK - 2;
        data[straddle] = 1;
        data[straddle + 1] = 2;
        data[straddle + 2] = 3;
        data[straddle + 3] = 4;
        data[data.length - 4] = 1;
        data[data.length - 3] = 2;
        data[data.length - 2] = 3;
        data[data.length - 1] = 4;
        MemorySource s = MemorySource.ofBytes(data);
        long[] needle = {1, 2, 3, 4};
        assertEquals(straddle, Finder.find(s, data.length, needle, 0, true, () -> false));
        // A forward search starting one past the first match skips it and finds the copy at the
        // end.
        assertEquals(data.length - 4, Finder.find(s, data.length, needle, straddle + 1, true, () -> false));
        // Searching backward from length - 5 excludes the match at length - 4, which starts after
        // that point.
        assertEquals(straddle, Finder.find(s, data.length, needle, data.length - 5, false, () -> false));
        assertEquals(data.length - 4, Finder.find(s, data.length, needle, data.length, false, () -> false));
        // From straddle - 1, no match starts at or before that point, so the result is -1.
        assertEquals(-1, Finder.find(s, data.length, needle, straddle - 1, false, () -> false));
        // A cancel check that answers true stops the search with -1 even though matches exist.
        assertEquals(-1, Finder.find(s, data.length, needle, 0, true, () -> true));
    }

    @Test
    void countsAndRanksOverlappingMatches() {
        long[] values = {0xAA, 0xAA, 0xAA, 0xAA};
        long[] needle = {0xAA, 0xAA};
        // Matches may overlap: with four 0xAA values, the two-value needle matches at 0, 1 and 2.
        assertEquals(3, Finder.count(values, needle));
        // The ordinal is one-based, so the match starting at index 1 ranks second.
        assertEquals(2, Finder.ordinal(values, needle, 1));
        assertEquals(3, Finder.ordinal(values, needle, 2));
    }
}
