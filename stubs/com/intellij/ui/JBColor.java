/*
 * Stand-in for the IntelliJ Platform's JBColor: a colour with a dark-theme twin. The stand-in has
 * only the light theme, so the regular colour is used.
 */
package com.intellij.ui;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

/** A theme-aware colour. */
public class JBColor extends Color {

    public JBColor(@NotNull Color regular, @NotNull Color dark) {
        super(regular.getRGB(), true);
    }
}
