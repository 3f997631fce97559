/*
 * Renders a selected run of bytes as numbers, bits and text for display. inspect builds the rows
 * in a fixed order: numeric and bit rows only for selections of at most eight bytes, then text
 * rows from a prefix capped at TEXT_LIMIT. Each row holds a big-endian and a little-endian
 * rendering, and the rows that don't depend on byte order store one value twice. decode and
 * visible give the text shared by the UTF-8 and UTF-16 rows.
 */
package com.quatebex.hexgrain.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Interprets a byte selection: integer and float reinterpretations in both byte
 * orders, a bit view, and text decodings. Works on any selected bytes, not just
 * typed array elements.
 */
public final class Inspector {

    private Inspector() {
    }

    /** One interpretation row: label plus rendered value(s). */
    public record Row(@NotNull String label, @NotNull String bigEndian, @NotNull String littleEndian) {
        /** True when both orders render the same. */
        public boolean sameInBothOrders() {
            // int8, uint8 and UTF-8 rows store the same string twice, so this is always true for
            // them.
            return bigEndian.equals(littleEndian);
        }
    }

    /** Hard ceiling on the number of bytes decoded as text. */
    public static final int TEXT_LIMIT = 4096;

    /** Builds every interpretation applicable to {@code bytes}. */
    public static @NotNull List<Row> inspect(byte @NotNull [] bytes) {
        List<Row> rows = new ArrayList<>();
        int n = bytes.length;
        if (n == 0) {
            return rows;
        }
        // Selections longer than eight bytes get only text rows, since no numeric type spans them.
        if (n <= 8) {
            // Every type reads from offset 0, so with three bytes the int16 rows use the first two
            // bytes and the third byte shows only in the bits row.
            ByteBuffer be = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            ByteBuffer le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            rows.add(new Row("int8", Byte.toString(be.get(0)), Byte.toString(le.get(0))));
            rows.add(new Row("uint8", Integer.toString(Byte.toUnsignedInt(be.get(0))),
                    Integer.toString(Byte.toUnsignedInt(le.get(0)))));
            if (n >= 2) {
                // For bytes 01 80, big-endian int16 is 384, while little-endian is 0x8001: -32767
                // signed and 32769 unsigned.
                rows.add(new Row("int16", Short.toString(be.getShort(0)), Short.toString(le.getShort(0))));
                rows.add(new Row("uint16", Integer.toString(Short.toUnsignedInt(be.getShort(0))),
                        Integer.toString(Short.toUnsignedInt(le.getShort(0)))));
            }
            if (n >= 4) {
                rows.add(new Row("int32", Integer.toString(be.getInt(0)), Integer.toString(le.getInt(0))));
                rows.add(new Row("uint32", Integer.toUnsignedString(be.getInt(0)),
                        Integer.toUnsignedString(le.getInt(0))));
                rows.add(new Row("float32", floatText(be.getFloat(0)), floatText(le.getFloat(0))));
            }
            if (n >= 8) {
                rows.add(new Row("int64", Long.toString(be.getLong(0)), Long.toString(le.getLong(0))));
                rows.add(new Row("uint64", Long.toUnsignedString(be.getLong(0)),
                        Long.toUnsignedString(le.getLong(0))));
                rows.add(new Row("float64", doubleText(be.getDouble(0)), doubleText(le.getDouble(0))));
            }
            rows.add(new Row("bits", bits(bytes, false), bits(bytes, true)));
        }
        int t = Math.min(n, TEXT_LIMIT);
        String utf8 = decode(bytes, t, StandardCharsets.UTF_8);
        rows.add(new Row("UTF-8", utf8, utf8));
        if (t >= 2) {
            // An odd count drops its final byte so UTF-16 decodes whole units: t = 5 decodes 4
            // bytes.
            rows.add(new Row("UTF-16", decode(bytes, t - t % 2, StandardCharsets.UTF_16BE),
                    decode(bytes, t - t % 2, StandardCharsets.UTF_16LE)));
        }
        return rows;
    }

    /** Bit string per byte, in selection order or reversed for little-endian. */
    static @NotNull String bits(byte @NotNull [] bytes, boolean littleEndian) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < bytes.length; k++) {
            // Little-endian reverses only the byte order and leaves each byte's bits most
            // significant first, so 01 80 renders 10000000 00000001.
            int i = littleEndian ? bytes.length - 1 - k : k;
            if (k > 0) {
                sb.append(' ');
            }
            String b = Integer.toBinaryString(bytes[i] & 0xFF);
            // toBinaryString drops leading zeros, so each byte is padded back to eight digits.
            sb.append("0".repeat(8 - b.length())).append(b);
        }
        return sb.toString();
    }

    static @NotNull String floatText(float f) {
        return Float.toString(f);
    }

    static @NotNull String doubleText(double d) {
        return Double.toString(d);
    }

    /** Decodes strictly; on failure shows a lenient decode plus a marker. */
    static @NotNull String decode(byte @NotNull [] bytes, int length, @NotNull Charset charset) {
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            // The REPORT actions make the decoder throw on any malformed or unmappable input,
            // which sends invalid selections to the marked lenient text.
            CharBuffer cb = decoder.decode(ByteBuffer.wrap(bytes, 0, length));
            return visible(cb.toString());
        } catch (CharacterCodingException e) {
            // The String constructor replaces bad sequences instead of throwing, so text is still
            // shown. The marker names UTF-16 without its byte order, matching the row label.
            String lenient = new String(bytes, 0, length, charset);
            return visible(lenient) + "  (not valid " + charset.name().toUpperCase(Locale.ROOT)
                    .replace("UTF-16BE", "UTF-16").replace("UTF-16LE", "UTF-16") + ")";
        }
    }

    /** Makes control characters visible so the row never hides content. */
    static @NotNull String visible(@NotNull String s) {
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(cp -> {
            if (cp == '\n') {
                sb.append("\\n");
            } else if (cp == '\r') {
                sb.append("\\r");
            } else if (cp == '\t') {
                sb.append("\\t");
            } else if (Character.isISOControl(cp)) {
                // Other ISO control code points, NUL included, become a backslash, a u and four
                // uppercase hex digits, so nothing invisible reaches the row.
                sb.append(String.format(Locale.ROOT, "\\u%04X", cp));
            } else {
                sb.appendCodePoint(cp);
            }
        });
        return sb.toString();
    }
}
