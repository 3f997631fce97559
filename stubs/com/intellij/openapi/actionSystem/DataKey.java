/*
 * Stand-in for the IntelliJ Platform's DataKey: a typed name for data in a DataContext.
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

/** A typed data key, equal only to itself. */
public final class DataKey<T> {

    private final String name;

    private DataKey(String name) {
        this.name = name;
    }

    public static <T> @NotNull DataKey<T> create(@NotNull String name) {
        return new DataKey<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
