/*
 * Stand-in for the IntelliJ Platform's ExtensionPointName: the extensions the plug-in loader
 * registered under one extension point, in their registration order.
 */
package com.intellij.openapi.extensions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** The name of an extension point. */
public final class ExtensionPointName<T> {

    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    private final String name;

    private ExtensionPointName(String name) {
        this.name = name;
    }

    public static <T> @NotNull ExtensionPointName<T> create(@NotNull String name) {
        return new ExtensionPointName<>(name);
    }

    /** The registered extensions, in order. */
    @SuppressWarnings("unchecked")
    public @NotNull List<T> getExtensionList() {
        return (List<T>) List.copyOf(EXTENSIONS.getOrDefault(name, List.of()));
    }

    /** Declares the extension point {@code name}, with no extensions yet; the loader calls it. */
    public static void registerPoint(@NotNull String name) {
        EXTENSIONS.put(name, new CopyOnWriteArrayList<>());
    }

    /** Adds an extension to a declared point; the loader calls it. */
    public static void registerExtension(@NotNull String name, @NotNull Object extension) {
        List<Object> list = EXTENSIONS.get(name);
        if (list == null) {
            throw new IllegalStateException("No extension point " + name);
        }
        list.add(extension);
    }
}
