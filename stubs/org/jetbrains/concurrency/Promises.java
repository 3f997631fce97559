/*
 * Stand-in for the IntelliJ Platform's Promises: a promise already resolved with a value.
 */
package org.jetbrains.concurrency;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Promise factories. */
public final class Promises {

    private Promises() {
    }

    /** A promise that has {@code value}: onSuccess runs at once, onError never. */
    public static <T> @NotNull Promise<T> resolvedPromise(@Nullable T value) {
        return new Promise<>() {
            @Override
            public @NotNull Promise<T> onSuccess(@NotNull java.util.function.Consumer<? super T> handler) {
                handler.accept(value);
                return this;
            }

            @Override
            public @NotNull Promise<T> onError(@NotNull java.util.function.Consumer<? super Throwable> handler) {
                return this;
            }
        };
    }
}
