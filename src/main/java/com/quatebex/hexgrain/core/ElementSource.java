/*
 * Abstracts a readable run of uniformly typed elements. Random-access reads return each element as
 * a long, and a default streaming loop splits a long range into bounded reads. It checks a stop
 * signal between chunks.
 */
package com.quatebex.hexgrain.core;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;

/**
 * Where a block of contiguous, uniformly-typed elements comes from.
 *
 * <p>Read failures are reported as {@link ReadException}.
 */
public interface ElementSource {

    /** Message of the exception thrown when a streamed range is stopped. */
    String STOPPED = "stopped";

    @NotNull ElementType type();

    long length();

    /** Reads {@code count} elements starting at {@code offset}. */
    long @NotNull [] read(long offset, int count) throws ReadException;

    /** Receives one chunk of a streamed range and the offset it starts at. */
    @FunctionalInterface
    interface ChunkSink {
        void accept(long offset, long @NotNull [] values) throws IOException;
    }

    /**
     * Streams {@code count} elements from {@code from} in chunks of at most
     * {@code chunk}, checking {@code stopped} before each read.
     */
    default void stream(long from, long count, int chunk, @NotNull ChunkSink sink,
                        @NotNull BooleanSupplier stopped) throws ReadException, IOException {
        // Example: count 10 with chunk 4 reads 4, 4 and 2 elements at from, from + 4 and from + 8.
        // A count of 0 reads nothing, and chunk must be positive for the loop to advance. A stop
        // is reported as a ReadException carrying STOPPED, before the next read.
        for (long p = 0; p < count; p += chunk) {
            if (stopped.getAsBoolean()) throw new ReadException(STOPPED);
            int n = (int) Math.min(chunk, count - p);
            sink.accept(from + p, read(from + p, n));
        }
    }
}
