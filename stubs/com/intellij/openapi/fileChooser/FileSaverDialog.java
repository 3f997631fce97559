/*
 * Stand-in for the IntelliJ Platform's FileSaverDialog: asks where to save a file.
 */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFileWrapper;

import org.jetbrains.annotations.Nullable;

/** A save dialog. */
public interface FileSaverDialog {

    /** The chosen file, or null when the dialog was cancelled. */
    @Nullable VirtualFileWrapper save(@Nullable String filename);
}
