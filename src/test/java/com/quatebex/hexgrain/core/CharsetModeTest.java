/*
 * CharsetMode: one cell per byte or UTF-16 unit, UTF-8 drawn in its lead cell, sequences cut at
 * the block's edge or malformed shown as dots, and surrogate pairs drawn once.
 */
package com.quatebex.hexgrain.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.LongUnaryOperator;

import org.junit.jupiter.api.Test;

class CharsetModeTest {

    private static LongUnaryOperator block(int... values) {
        return i -> i >= 0 && i < values.length ? values[(int) i] : -1;
    }

    @Test
    void singleByteModes() {
        assertEquals("A", CharsetMode.ASCII.cell(block('A'), 0));
        assertEquals(".", CharsetMode.ASCII.cell(block(0xE9), 0));
        assertEquals("é", CharsetMode.LATIN_1.cell(block(0xE9), 0));
        assertEquals(".", CharsetMode.LATIN_1.cell(block(0xAD), 0));
        assertEquals(" ", CharsetMode.ASCII.cell(block(), 0));
    }

    @Test
    void utf8SequencesAtTheBlockEdgeAndMalformed() {
        LongUnaryOperator euro = block(0xE2, 0x82, 0xAC, 0xF0, 0x9F, 0x98, 0x80);
        assertEquals("€", CharsetMode.UTF_8.cell(euro, 0));
        assertEquals(CharsetMode.CONTINUATION, CharsetMode.UTF_8.cell(euro, 1));
        assertEquals(CharsetMode.CONTINUATION, CharsetMode.UTF_8.cell(euro, 2));
        assertEquals("\ud83d\ude00", CharsetMode.UTF_8.cell(euro, 3));
        assertEquals(CharsetMode.CONTINUATION, CharsetMode.UTF_8.cell(euro, 6));
        // Cut by the block's edge on either side.
        assertEquals(".", CharsetMode.UTF_8.cell(block(0xE2, 0x82), 0));
        assertEquals(".", CharsetMode.UTF_8.cell(block(0x82, 0xAC), 0));
        // Overlong, surrogate and a lead whose sequence ends before the byte.
        assertEquals(".", CharsetMode.UTF_8.cell(block(0xE0, 0x80, 0x80), 0));
        assertEquals(".", CharsetMode.UTF_8.cell(block(0xED, 0xA0, 0x80), 0));
        assertEquals(".", CharsetMode.UTF_8.cell(block(0xC3, 0xA9, 0xA9), 2));
        assertEquals(".", CharsetMode.UTF_8.cell(block(0xC0, 0x80), 0));
    }

    @Test
    void utf16PairsAndLoneSurrogates() {
        LongUnaryOperator units = block(0xD83D, 0xDE00, 0xD83D, 'a', 0xDE00);
        assertEquals("\ud83d\ude00", CharsetMode.charCell(units, 0));
        assertEquals(CharsetMode.CONTINUATION, CharsetMode.charCell(units, 1));
        assertEquals(".", CharsetMode.charCell(units, 2));
        assertEquals("a", CharsetMode.charCell(units, 3));
        assertEquals(".", CharsetMode.charCell(units, 4));
        assertEquals(".", CharsetMode.charCell(block(0xD83D), 0));
        assertEquals(".", CharsetMode.charCell(block(0x200B), 0));
    }
}
