/*
 * Inspector: numeric rows only up to eight bytes, both byte orders, bits per byte, and text rows
 * marked when they do not decode.
 */
package com.quatebex.hexgrain.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class InspectorTest {

    private static List<String> rows(byte... bytes) {
        return Inspector.inspect(bytes).stream()
                .map(r -> r.label() + "|" + r.bigEndian() + "|" + r.littleEndian()).collect(Collectors.toList());
    }

    @Test
    void numbersInBothOrders() {
        List<String> two = rows((byte) 0x01, (byte) 0x80);
        assertTrue(two.contains("int16|384|-32767"));
        assertTrue(two.contains("uint16|384|32769"));
        assertTrue(two.contains("bits|00000001 10000000|10000000 00000001"));
        List<String> eight = rows(new byte[]{0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0});
        assertTrue(eight.contains("float64|1.0|3.03865E-319"));
        assertTrue(eight.contains("float32|1.875|8.6184E-41"));
        assertEquals(List.of(), rows());
        assertEquals(2, rows(new byte[9]).size());
    }

    @Test
    void textRowsMarkWhatDoesNotDecode() {
        assertTrue(rows((byte) 'h', (byte) '\n', (byte) 0).contains("UTF-8|h\\n\\u0000|h\\n\\u0000"));
        assertTrue(rows((byte) 0xC3).get(rows((byte) 0xC3).size() - 1).endsWith("(not valid UTF-8)"));
        assertTrue(rows((byte) 0, (byte) 'A', (byte) 0x42).contains("UTF-16|A|\u4100"));
    }
}
