/*
 * Serves element values from a long array held in memory, checks each requested range, returns a
 * fresh copy and counts every read call. ofBytes widens raw bytes to unsigned values under the
 * JAVA_BYTE type.
 */
package com.quatebex.hexgrain.core;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * An in-memory {@link ElementSource}: a plain array-backed implementation
 * behind the same interface the other sources use.
 */
public final class MemorySource implements ElementSource {

    private final ElementType type;
    private final long[] values;
    /** How many times read() was called. */
    public final AtomicInteger reads = new AtomicInteger();

    public MemorySource(@NotNull ElementType type, long @NotNull [] values) {
        this.type = type;
        this.values = values;
    }

    /** Unsigned-byte source over raw bytes. */
    public static @NotNull MemorySource ofBytes(byte @NotNull [] bytes) {
        long[] v = new long[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Values are stored as 0 to 255, and ElementType.decimal masks and sign-extends them,
            // so 0xFF still renders as -1.
            v[i] = bytes[i] & 0xFF;
        }
        return new MemorySource(ElementType.JAVA_BYTE, v);
    }

    @Override
    public @NotNull ElementType type() {
        return type;
    }

    @Override
    public long length() {
        return values.length;
    }

    @Override
    public long @NotNull [] read(long index, int count) throws ReadException {
        // The counter moves before the range check, so rejected reads are counted too.
        reads.incrementAndGet();
        if (index < 0 || count < 0 || index + count > values.length) {
            throw new ReadException("Range " + index + "+" + count
                    + " is outside the array (" + values.length + ")");
        }
        long[] out = new long[count];
        // Copying means callers cannot change the backing array through the returned values.
        System.arraycopy(values, (int) index, out, 0, count);
        return out;
    }
}
