/*
 * Stand-in for the IntelliJ Platform's StatusText: the hint text a component shows while empty.
 */
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

/** A component's empty-state text. */
public class StatusText {

    private String text = "";

    public @NotNull String getText() {
        return text;
    }

    public @NotNull StatusText setText(@NotNull String text) {
        this.text = text;
        return this;
    }
}
