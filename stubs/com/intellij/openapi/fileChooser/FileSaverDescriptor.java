/*
 * Stand-in for the IntelliJ Platform's FileSaverDescriptor: the title, description and file
 * extensions of a save dialog.
 */
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;

/** What a save dialog asks for. */
public class FileSaverDescriptor {

    private final String title;
    private final String description;
    private final String[] extensions;

    public FileSaverDescriptor(@NotNull String title, @NotNull String description, String @NotNull ... extensions) {
        this.title = title;
        this.description = description;
        this.extensions = extensions;
    }

    public @NotNull String getTitle() {
        return title;
    }

    public @NotNull String getDescription() {
        return description;
    }

    public String @NotNull [] getFileExtensions() {
        return extensions;
    }
}
