/*
 * Stand-in for the IntelliJ Platform's EditorColorsManager: a global scheme whose editor font is
 * a 13-point monospaced font.
 */
package com.intellij.openapi.editor.colors;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;

/** The editor colour schemes. */
public final class EditorColorsManager {

    private static final EditorColorsManager INSTANCE = new EditorColorsManager();
    private static final Font PLAIN = new Font(Font.MONOSPACED, Font.PLAIN, 13);

    private EditorColorsManager() {
    }

    public static @NotNull EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public @NotNull EditorColorsScheme getGlobalScheme() {
        return type -> type == EditorFontType.BOLD ? PLAIN.deriveFont(Font.BOLD) : PLAIN;
    }
}
