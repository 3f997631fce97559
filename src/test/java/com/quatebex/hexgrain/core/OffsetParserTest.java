/*
 * OffsetParser: hex by prefix, suffix, letters or offset-column form, decimal otherwise, and -1
 * for text that is no offset.
 */
package com.quatebex.hexgrain.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OffsetParserTest {

    @Test
    void readsHexAndDecimalOffsets() {
        // Underscores are dropped, and the 0x prefix marks the number as hex.
        assertEquals(0x1F000000, OffsetParser.parse("0x1F00_0000"));
        assertEquals(16, OffsetParser.parse("10h"));
        // A letter a to f makes the text hex even without a prefix or suffix.
        assertEquals(26, OffsetParser.parse("1a"));
        // Eight digits, as in the offset column, are read as hex, so 00000010 is 16, whereas the
        // four digits of 0010 are read as decimal 10 after trimming.
        assertEquals(16, OffsetParser.parse("00000010"));
        assertEquals(10, OffsetParser.parse(" 0010 "));
        // Spaces between digit groups are dropped before reading the number as decimal.
        assertEquals(520093696, OffsetParser.parse("520 093 696"));
        assertTrue(OffsetParser.isDecimal("123"));
        assertFalse(OffsetParser.isDecimal("00000010"));
        assertFalse(OffsetParser.isDecimal("0x10"));
    }

    @Test
    void refusesWhatIsNoOffset() {
        assertEquals(-1, OffsetParser.parse(""));
        assertEquals(-1, OffsetParser.parse("zz"));
        assertEquals(-1, OffsetParser.parse("-5"));
        // Sixteen F digits exceed the largest long, so the parse fails with -1 like the other
        // refused inputs.
        assertEquals(-1, OffsetParser.parse("0xFFFFFFFFFFFFFFFF"));
        assertEquals(-1, OffsetParser.parse("0x"));
    }
}
