/*
 * Stand-in for the IntelliJ Platform's Application: the one application of the host, with its
 * event thread, message bus and services.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

import org.jetbrains.annotations.NotNull;

/** The application. Disposing it is the host's exit. */
public interface Application extends Disposable {

    /** Runs {@code runnable} later on the Swing event thread. */
    void invokeLater(@NotNull Runnable runnable);

    /** Runs {@code runnable} later on the Swing event thread, in any modality. */
    void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state);

    @NotNull MessageBus getMessageBus();

    /** The application service of {@code serviceClass}, made on first request. */
    <T> T getService(@NotNull Class<T> serviceClass);
}
