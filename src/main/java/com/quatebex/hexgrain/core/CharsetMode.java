/*
 * Turns bytes or UTF-16 units into the one-cell text of the hex view's character column. Callers
 * pass a lookup function that returns a negative value outside the block, and every method treats
 * that as blank or as a missing neighbour. UTF-8 cells look forward from a lead byte, or back up
 * to three bytes from a continuation byte, and run a strict decoder. This way a multibyte
 * character is drawn exactly once, in its first cell. printable is the shared filter that sends
 * invisible or unsafe codepoints to the dot.
 */
package com.quatebex.hexgrain.core;

import java.util.function.LongUnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * The ASCII column's encoding.
 *
 * <p>ASCII and Latin-1 are one byte per cell. UTF-8 decodes variable-length
 * sequences: a codepoint is drawn in its <b>lead-byte cell</b> and the
 * continuation bytes show the {@link #CONTINUATION placeholder} (empty), so
 * multibyte text reads naturally instead of one glyph of mojibake per byte.
 * Malformed bytes fall back to {@value #DOT}.
 *
 * <p>UTF-16 is {@link #charCell}, which reads <i>char units</i>, not bytes, and
 * therefore pairs surrogates instead of using sequence arithmetic.
 */
public enum CharsetMode {

    ASCII("ASCII"),
    LATIN_1("Latin-1"),
    UTF_8("UTF-8");

    /** Shown for a continuation unit whose character is drawn in an earlier cell. */
    public static final String CONTINUATION = "";
    /** Shown for bytes that start no decodable, printable character. */
    public static final String DOT = ".";

    private final String label;

    CharsetMode(String label) {
        this.label = label;
    }

    public @NotNull String label() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }

    // -- byte decoding ---------------------------------------------------------

    /**
     * One cell's text. A negative byte means “outside the block” and answers
     * {@code " "}. The index is a {@code long} because block addressing is 64-bit.
     */
    public @NotNull String cell(@NotNull LongUnaryOperator byteAt, long index) {
        long b = byteAt.applyAsLong(index);
        // A negative value marks an index outside the block.
        if (b < 0) return " ";
        return switch (this) {
            case ASCII -> b >= 0x20 && b <= 0x7e ? String.valueOf((char) b) : DOT;
            // Latin-1 bytes map directly to the same Unicode codepoint, so casting to char is
            // enough. Bytes 0x80 to 0xa0 and 0xad become the dot.
            case LATIN_1 -> (b >= 0x20 && b <= 0x7e) || (b >= 0xa1 && b != 0xad)
                    ? String.valueOf((char) b) : DOT;
            case UTF_8 -> utf8Cell(byteAt, index, (int) b);
        };
    }

    /**
     * UTF-8 cell: a lead byte draws the whole codepoint, a continuation byte is
     * legible only through the lead that started it, up to three bytes back.
     */
    private static String utf8Cell(LongUnaryOperator byteAt, long index, int b) {
        // Plain ASCII follows the same rule as the ASCII mode.
        if (b < 0x80) return b >= 0x20 && b <= 0x7e ? String.valueOf((char) b) : DOT;

        // Example: bytes e2 82 ac. Lead e2 gives n = 3, and decode builds (2 << 6 | 0x02) << 6 |
        // 0x2c = 0x20ac. U+20AC is printable, so this cell shows the whole character.
        int n = sequenceLength(b);
        if (n > 0) {
            int cp = decode(byteAt, index, n);
            return cp >= 0 && printable(cp) ? new String(Character.toChars(cp)) : DOT;
        }

        // A continuation byte gets the placeholder only when its lead is close
        // enough to own it and the sequence decodes to a printable character.
        if (b >= 0x80 && b <= 0xbf) {
            // Walks back over at most three continuation bytes to find the lead. For e2 82 ac, the
            // 0x82 cell finds e2 at k = 1. The 0xac cell first skips 0x82 at k = 1, then finds e2
            // at k = 2. Both cells decode the full sequence and show the placeholder.
            for (int k = 1; k <= 3; k++) {
                long lead = byteAt.applyAsLong(index - k);
                if (lead < 0) return DOT;
                int ln = sequenceLength((int) lead);
                if (ln > 0) {
                    // A lead whose sequence ends before this byte does not own it. For example, c3
                    // at k = 2 covers only one continuation byte.
                    if (ln <= k) return DOT;
                    int cp = decode(byteAt, index - k, ln);
                    return cp >= 0 && printable(cp) ? CONTINUATION : DOT;
                }
                // A byte that is neither a lead nor a continuation byte breaks the chain, as does
                // a negative value from outside the block.
                if (lead < 0x80 || lead > 0xbf) return DOT; // not a UTF-8 lead/cont
            }
        }
        return DOT;
    }

    /** 2–4 for a lead byte, 0 for anything else (ASCII, continuation, invalid). */
    static int sequenceLength(int b) {
        // c0 and c1 can only start overlong two-byte forms, and f5 and above would exceed
        // U+10FFFF, so they answer 0 and never count as leads.
        if (b >= 0xc2 && b <= 0xdf) return 2;
        if (b >= 0xe0 && b <= 0xef) return 3;
        if (b >= 0xf0 && b <= 0xf4) return 4;
        return 0;
    }

    /**
     * Strict decode: right length, continuation bits, no overlongs, no surrogates,
     * no codepoint beyond U+10FFFF. -1 for anything malformed.
     */
    static int decode(LongUnaryOperator byteAt, long start, int n) {
        // The start must be a lead whose length came from sequenceLength; its payload bits are
        // masked by that length.
        int lead = (int) byteAt.applyAsLong(start);
        int cp = switch (n) {
            case 2 -> lead & 0x1f;
            case 3 -> lead & 0x0f;
            default -> lead & 0x07;
        };
        for (int i = 1; i < n; i++) {
            long c = byteAt.applyAsLong(start + i);
            // A continuation byte read from outside the block is negative and fails here too, so a
            // sequence cut off at the block's edge decodes as -1.
            if (c < 0x80 || c > 0xbf) return -1;
            if (i == 1) {
                // Out-of-range second bytes mark overlongs, surrogates and
                // codepoints beyond U+10FFFF.
                if (lead == 0xe0 && c < 0xa0) return -1;
                if (lead == 0xed && c > 0x9f) return -1;
                if (lead == 0xf0 && c < 0x90) return -1;
                if (lead == 0xf4 && c > 0x8f) return -1;
            }
            cp = (cp << 6) | (int) (c & 0x3f);
        }
        return cp;
    }

    /**
     * Whether a codepoint is safe and legible to draw. Control characters,
     * format characters, marks, separators, unassigned, private-use and
     * surrogate codepoints collapse to the dot. The plain space stays.
     */
    public static boolean printable(int cp) {
        // Space is the only space separator kept. Others, such as U+00A0, fall into the switch
        // below and become the dot.
        if (cp == ' ') return true;
        if (Character.isISOControl(cp)) return false;
        return switch (Character.getType(cp)) {
            case Character.SPACE_SEPARATOR, Character.FORMAT, Character.UNASSIGNED,
                    Character.PRIVATE_USE, Character.SURROGATE,
                    Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR,
                    Character.NON_SPACING_MARK, Character.COMBINING_SPACING_MARK,
                    Character.ENCLOSING_MARK -> false;
            default -> true;
        };
    }

    // -- char decoding ---------------------------------------------------------

    /**
     * One UTF-16 cell: a high surrogate followed by a low one draws the pair, the
     * paired low half shows the {@link #CONTINUATION placeholder}, and any
     * unpaired surrogate falls back to {@link #DOT}.
     */
    public static @NotNull String charCell(@NotNull LongUnaryOperator unitAt, long index) {
        long u = unitAt.applyAsLong(index);
        if (u < 0) return " ";
        char c = (char) u;

        if (!Character.isSurrogate(c)) {
            return printable(c) ? String.valueOf(c) : DOT;
        }

        if (Character.isHighSurrogate(c)) {
            // A following value outside the block counts as no low surrogate.
            long next = unitAt.applyAsLong(index + 1);
            if (next >= 0 && Character.isLowSurrogate((char) next)) {
                int cp = Character.toCodePoint(c, (char) next);
                return printable(cp) ? new String(Character.toChars(cp)) : DOT;
            }
            return DOT; // unpaired high half
        }
        // A low surrogate shows the placeholder only when the pair before it would actually have
        // been drawn.
        long prev = unitAt.applyAsLong(index - 1);
        if (prev >= 0 && Character.isHighSurrogate((char) prev)
                && printable(Character.toCodePoint((char) prev, c))) {
            return CONTINUATION; // the pair drew in the previous cell
        }
        return DOT; // unpaired low half
    }
}
