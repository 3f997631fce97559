/*
 * Searches element sources for a run of element values. parse turns user text into a needle of
 * masked element values for a type and mode, and find scans a source in bounded raw reads in
 * either direction. count and ordinal rank matches inside an array already held in memory.
 * Comparison is exact long equality, so the needle must be in the same unsigned masked form the
 * source returns.
 */
package com.quatebex.hexgrain.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;

/**
 * Find logic over any {@link ElementSource}: raw scans (no cache), so
 * searching beyond the loaded window works on arrays of any length.
 */
public final class Finder {

    private Finder() {
    }

    public enum Mode {
        HEX("Hex"),
        TEXT("Text");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** Elements matched per raw read while scanning. */
    public static final int CHUNK = 64 * 1024;

    /**
     * Parses a pattern into element values, or throws with a reason:
     * <ul>
     *   <li>byte hex (byte/sbyte): pairs of hex digits, spaces optional;</li>
     *   <li>typed hex (short/int/long/...): whitespace-separated hex values;</li>
     *   <li>text: UTF-8 bytes for byte arrays, or char codes for char arrays.</li>
     * </ul>
     */
    public static long @NotNull [] parse(@NotNull String input, @NotNull Mode mode, @NotNull ElementType type) {
        // Empty input is rejected here, and every later branch either throws or yields at least
        // one value, so a returned needle is never empty.
        if (input.isEmpty()) {
            throw new IllegalArgumentException("Type a hex pattern or text to find");
        }
        if (mode == Mode.TEXT) {
            if (type.isByteView()) {
                byte[] b = input.getBytes(StandardCharsets.UTF_8);
                long[] v = new long[b.length];
                for (int i = 0; i < b.length; i++) {
                    // Bytes are stored unsigned (0 to 255) to match sources; é encodes as C3 A9
                    // and becomes [0xC3, 0xA9].
                    v[i] = b[i] & 0xFF;
                }
                return v;
            }
            if (type.isChar()) {
                // Values are UTF-16 units, so a character outside the BMP becomes two values, a
                // surrogate pair.
                return input.chars().asLongStream().toArray();
            }
            throw new IllegalArgumentException("Text search works on byte and char arrays; use Hex for "
                    + type.keyword() + "[]");
        }
        // hex mode
        String s = input.trim().replace("0x", " ").replace("0X", " ");
        // Turning 0x into a space lets prefixes separate tokens, so 0x1F0x20 gives two typed
        // values, or the bytes 1F 20.
        if (type.isByteView()) {
            // Byte patterns ignore all whitespace and pair up the digits: DE AD and DEAD both give
            // [0xDE, 0xAD], and ABC fails for its odd digit count.
            String digits = s.replaceAll("\\s+", "");
            if (digits.isEmpty() || !digits.matches("[0-9a-fA-F]+")) {
                throw new IllegalArgumentException("Not a hex pattern: " + input.trim());
            }
            if (digits.length() % 2 != 0) {
                throw new IllegalArgumentException("A hex pattern needs two digits per byte");
            }
            long[] v = new long[digits.length() / 2];
            for (int i = 0; i < v.length; i++) {
                v[i] = Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
            }
            return v;
        }
        String[] tokens = s.trim().split("\\s+");
        List<Long> values = new ArrayList<>();
        for (String t : tokens) {
            if (!t.matches("[0-9a-fA-F]{1,16}")) {
                throw new IllegalArgumentException("Not a hex value: " + t);
            }
            // Parsing as unsigned accepts all 16 digits, and the mask test then rejects extra
            // bits: 1FFFF fails for a short while FFFF passes.
            long v = Long.parseUnsignedLong(t.toLowerCase(Locale.ROOT), 16);
            if ((v & ~type.mask()) != 0) {
                throw new IllegalArgumentException(t + " does not fit in " + type.keyword());
            }
            values.add(v);
        }
        return values.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * First match at or after {@code from} (forward) or at or before it
     * (backward), or {@code -1}. Cancellation is checked between chunks.
     */
    public static long find(@NotNull ElementSource source, long length, long @NotNull [] needle, long from,
                            boolean forward, @NotNull BooleanSupplier cancelled) throws ReadException {
        int m = needle.length;
        // A needle longer than the array cannot match, and this check also keeps lastStart from
        // going negative.
        if (m == 0 || m > length) {
            return -1;
        }
        long lastStart = length - m;
        if (forward) {
            // Sliding chunks with m-1 overlap so nothing straddling a
            // boundary is missed.
            for (long p = Math.max(0, from); p <= lastStart; p += CHUNK) {
                // The same -1 signals both cancellation and no match; callers tell them apart
                // through their own supplier.
                if (cancelled.getAsBoolean()) {
                    return -1;
                }
                // Each read covers CHUNK start positions plus m-1 trailing elements. With m = 4,
                // the first read at 0 fetches 65539 elements and tests starts 0 through 65535, the
                // last of which needs element 65538; the next chunk begins at 65536.
                long chunkEnd = Math.min(length, p + CHUNK + m - 1);
                long[] data = source.read(p, (int) (chunkEnd - p));
                // Capping at lastStart stops the final, shorter chunk from testing starts whose
                // match would run past the array.
                long limit = Math.min(lastStart, p + CHUNK - 1);
                for (long s = p; s <= limit; s++) {
                    if (matches(data, (int) (s - p), needle)) {
                        return s;
                    }
                }
            }
        } else {
            // A negative from skips the loop and returns -1, and a from past lastStart is clamped
            // so the first read stays inside the array.
            for (long s = Math.min(from, lastStart); s >= 0; ) {
                if (cancelled.getAsBoolean()) {
                    return -1;
                }
                long chunkStart = Math.max(0, s - CHUNK + 1);
                // Reading up to s + m covers a full match at the highest start. Starts are then
                // tested downward, so the match nearest to from wins.
                long chunkEnd = s + m;
                long[] data = source.read(chunkStart, (int) (chunkEnd - chunkStart));
                for (long q = s; q >= chunkStart; q--) {
                    if (matches(data, (int) (q - chunkStart), needle)) {
                        return q;
                    }
                }
                s = chunkStart - 1;
            }
        }
        return -1;
    }

    /** Count of matches, overlapping ones included, in an in-memory window. */
    public static int count(long @NotNull [] values, long @NotNull [] needle) {
        int n = 0;
        // Every start is tried, so overlapping matches count: AA AA in AA AA AA counts 2.
        for (int s = 0; s + needle.length <= values.length; s++) {
            if (matches(values, s, needle)) {
                n++;
            }
        }
        return n;
    }

    /** 1-based ordinal of the match starting at {@code start} within a window. */
    public static int ordinal(long @NotNull [] values, long @NotNull [] needle, long start) {
        int n = 0;
        // Counting only starts up to start gives the rank of the match there: for AA AA in AA AA
        // AA, start 1 yields 2.
        for (int s = 0; s + needle.length <= values.length && s <= start; s++) {
            if (matches(values, s, needle)) {
                n++;
            }
        }
        return n;
    }

    private static boolean matches(long[] data, int at, long[] needle) {
        // Bounds are checked here, so callers may test starts whose match would overrun the data
        // and simply get false.
        if (at + needle.length > data.length) {
            return false;
        }
        for (int i = 0; i < needle.length; i++) {
            if (data[at + i] != needle[i]) {
                return false;
            }
        }
        return true;
    }
}
