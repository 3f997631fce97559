/*
 * Formats grid rows as text: rounded-up row counts, zero-padded hex offsets, fixed-width hex
 * cells, and whole rows read from a PageCache. text reads only resident elements, so an unloaded
 * element renders as the cell for -1.
 */
package com.quatebex.hexgrain.core;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/** Pure formatting shared by every view of the grid: offsets, cells, text rows. */
public final class Rows {

    private Rows() {
    }

    /** The bytes-per-row choices. */
    public static final int[] BYTES_PER_ROW = {8, 16, 32};

    /** The elements-per-row choices. */
    public static final int[] COLUMNS = {4, 8, 16, 32};

    /** Rows needed to show {@code length} elements at {@code perRow} each. */
    public static long rowCount(long length, int perRow) {
        // Rounding up counts a partial last row: 1000 elements at 16 per row need 63 rows.
        return (length + perRow - 1) / perRow;
    }

    /** Zero-padded uppercase hex offset, padded to at least 8 digits or the width of the last index. */
    public static @NotNull String offset(long offset, long length) {
        // The width follows the last valid index: length 0x100000000 keeps 8 digits and one more
        // element needs 9. Offset 0x10 renders as 00000010, which OffsetParser reads back as hex.
        int digits = Math.max(8, Long.toHexString(Math.max(0, length - 1)).length());
        String hex = Long.toHexString(offset).toUpperCase(Locale.ROOT);
        return "0".repeat(Math.max(0, digits - hex.length())) + hex;
    }

    /** Offset column digit count for an array of {@code length} elements. */
    public static int offsetDigits(long length) {
        return Math.max(8, Long.toHexString(Math.max(0, length - 1)).length());
    }

    /** Fixed-width hex cell: width follows element size (byte=2, short=4, long=16). */
    public static @NotNull String cell(@NotNull ElementType type, long raw) {
        // Masking to the element width fixes the digit count: a short -1 renders FFFF, a byte 5
        // renders 05, and an unloaded int shows FFFFFFFF.
        String hex = Long.toHexString(raw & type.mask()).toUpperCase(Locale.ROOT);
        return "0".repeat(type.hexDigits() - hex.length()) + hex;
    }

    /**
     * One row as plain text: offset, hex cells and, for byte and char arrays,
     * a character tail.
     */
    public static @NotNull String text(@NotNull PageCache cache, long row, int perRow,
                                       @NotNull CharsetMode charset) {
        ElementType type = cache.source().type();
        long length = cache.length();
        // Row 2 at 16 per row covers indexes 32 to 47, cut short at the array end.
        long start = row * perRow;
        long end = Math.min(length, start + perRow);
        StringBuilder sb = new StringBuilder(offset(start, length)).append("  ");
        for (long i = start; i < end; i++) {
            if (i > start) {
                sb.append(' ');
            }
            sb.append(cell(type, cache.get(i)));
        }
        if (type.isByteView() || type.isChar()) {
            sb.append("  ");
            for (long i = start; i < end; i++) {
                sb.append(characters(cache, charset, i));
            }
        }
        return sb.toString();
    }

    /** The character rendering of one element; char arrays decode fixed UTF-16 units. */
    public static @NotNull String characters(@NotNull PageCache cache, @NotNull CharsetMode charset, long i) {
        ElementType type = cache.source().type();
        if (type.isChar()) {
            // Char elements use the static charCell and ignore the chosen charset; other types go
            // through that CharsetMode instance.
            return CharsetMode.charCell(cache::get, i);
        }
        return charset.cell(cache::get, i);
    }
}
