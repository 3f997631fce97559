/*
 * Stand-in for the IntelliJ Platform's TextAttributesKey: the name of a text style.
 */
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

/** A named text style. */
public final class TextAttributesKey {

    private final String name;

    private TextAttributesKey(String name) {
        this.name = name;
    }

    public static @NotNull TextAttributesKey createTextAttributesKey(@NotNull String name) {
        return new TextAttributesKey(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
