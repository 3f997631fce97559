/*
 * Turns offset-bar text into a non-negative element offset, or -1 for anything unparsable or
 * negative, and reports whether text was typed as decimal. Both methods share isOffsetColumnText,
 * so offsets copied from the zero-padded hex column read back as hex.
 */
package com.quatebex.hexgrain.core;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Offset-bar text parsing: a trailing {@code h} or an {@code 0x} prefix forces
 * hex, text with hex letters or a zero-padded offset-column string means hex,
 * and other plain digit runs stay decimal.
 */
public final class OffsetParser {

    private OffsetParser() {
    }

    /** Parsed offset or {@code -1} when the text is not a number. */
    public static long parse(@NotNull String text) {
        // Spaces and underscores are separators, so 0x1000_0000 and 1000 0000h parse alike.
        String s = text.trim().replace(" ", "").replace("_", "").toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return -1;
        }
        try {
            if (s.startsWith("0x")) {
                return positive(Long.parseUnsignedLong(s.substring(2), 16));
            }
            if (s.endsWith("h")) {
                return positive(Long.parseUnsignedLong(s.substring(0, s.length() - 1), 16));
            }
            // Examples: 10h is 16, 1a is 26 and 00000010 is 16, while 123 stays decimal, and 0010
            // is ten because it is shorter than eight digits.
            if (s.chars().anyMatch(c -> (c >= 'a' && c <= 'f')) || isOffsetColumnText(s)) {
                return positive(Long.parseUnsignedLong(s, 16));
            }
            // A leading minus parses, but positive maps the result to -1, as it does unsigned hex
            // above Long.MAX_VALUE.
            return positive(Long.parseLong(s));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * An 8+ digit all-numeric string with a leading zero is an offset-column
     * round trip (offsets are zero-padded hex) — treat as hex so
     * "00000010" means 0x10, not decimal ten.
     */
    private static boolean isOffsetColumnText(@NotNull String s) {
        return s.length() >= 8 && s.charAt(0) == '0' && s.chars().allMatch(Character::isDigit);
    }

    /** Bare digit runs render decimal; anything with hex letters/prefix renders hex. */
    public static boolean isDecimal(@NotNull String text) {
        String s = text.trim().replace(" ", "").replace("_", "");
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit) && !isOffsetColumnText(s);
    }

    private static long positive(long v) {
        return v < 0 ? -1 : v;
    }
}
