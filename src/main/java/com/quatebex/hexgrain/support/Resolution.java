/*
 * Holds the result of resolving or refreshing an array, built through static factories that set
 * fields in fixed combinations. Success sets shape, source, base, capacity and an optional handle.
 * Failure leaves shape null and sets a message, with transientFailure separating retryable errors
 * from final ones. A null array keeps its shape but has no source. withNote layers a note on any
 * of these without changing the outcome.
 */
package com.quatebex.hexgrain.support;

import com.quatebex.hexgrain.core.ElementSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Outcome of {@link ArraySupport#resolve}.
 *
 * <ul>
 *   <li>{@link #of} — available, with an optional {@code handle}.</li>
 *   <li>{@link #failed} — transient failure; retrying later may succeed.</li>
 *   <li>{@link #unavailable} — definitive: no bytes, with the user-facing reason.</li>
 * </ul>
 */
public record Resolution(
        @Nullable Shape shape,
        @Nullable ElementSource source,
        long base,
        long capacity,
        @Nullable String message,
        @Nullable Object handle,
        @Nullable String note,
        boolean replaced,
        /** Retrying may succeed. */
        boolean transientFailure) {

    /**
     * Final failure: shape and message are set so that available() is false, and transientFailure
     * stays false.
     */
    public static @NotNull Resolution unavailable(@NotNull String message) {
        return new Resolution(null, null, 0, 0, message, null, null, false, false);
    }

    /**
     * Same layout as unavailable, except that transientFailure is true.
     */
    public static @NotNull Resolution failed(@NotNull String message) {
        return new Resolution(null, null, 0, 0, message, null, null, false, true);
    }

    /**
     * A shape with no source and no message, so available() is true even though there are no bytes
     * to fetch.
     */
    public static @NotNull Resolution ofNull(@NotNull Shape shape) {
        return new Resolution(shape, null, 0, 0, null, null, null, false, false);
    }

    /**
     * The only factory that sets base, capacity, source and handle. The message stays null, so the
     * result counts as available.
     */
    public static @NotNull Resolution of(@NotNull Shape shape, @NotNull ElementSource source,
                                         long base, long capacity, @Nullable Object handle) {
        return new Resolution(shape, source, base, capacity, null, handle, null, false, false);
    }

    /**
     * Copies every field, including message and transientFailure, so adding a note to a failure
     * leaves it a failure.
     */
    public @NotNull Resolution withNote(@Nullable String note, boolean replaced) {
        return new Resolution(shape, source, base, capacity, message, handle, note, replaced,
                transientFailure);
    }

    /**
     * Depends only on shape and message. For example, ofNull(s) gives true, failed("x") gives
     * false, and of(...).withNote("n", true) gives true.
     */
    public boolean available() { return shape != null && message == null; }
}
