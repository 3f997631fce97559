/*
 * Stand-in for the IntelliJ Platform's EditorColorsScheme: the editor's fonts.
 */
package com.intellij.openapi.editor.colors;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;

/** A colour scheme's fonts. */
public interface EditorColorsScheme {

    @NotNull Font getFont(@NotNull EditorFontType type);
}
