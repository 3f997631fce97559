/*
 * Stand-in for the IntelliJ Platform's PersistentStateComponent: a service whose State the
 * application stores in the file its @State annotation names.
 */
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A component with a stored State of type {@code T}. */
public interface PersistentStateComponent<T> {

    /** The State to store; its public fields are written. */
    @Nullable T getState();

    /** Takes the State read from storage. */
    void loadState(@NotNull T state);
}
