/*
 * Stand-in for the IntelliJ Platform's Key: a typed name for user data kept on an object.
 */
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

/** A typed user-data key, equal only to itself. */
public final class Key<T> {

    private final String name;

    private Key(String name) {
        this.name = name;
    }

    public static <T> @NotNull Key<T> create(@NotNull String name) {
        return new Key<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
