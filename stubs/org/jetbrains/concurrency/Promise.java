/*
 * Stand-in for the IntelliJ Platform's Promise: a result that arrives later, or an error.
 */
package org.jetbrains.concurrency;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** A value to come. */
public interface Promise<T> {

    /** Runs {@code handler} with the value once it is there. */
    @NotNull Promise<T> onSuccess(@NotNull Consumer<? super T> handler);

    /** Runs {@code handler} with the error once there is one. */
    @NotNull Promise<T> onError(@NotNull Consumer<? super Throwable> handler);
}
