/*
 * Stand-in for the IntelliJ Platform's VirtualFileWrapper: a file chosen in a save dialog, which
 * may not exist yet.
 */
package com.intellij.openapi.vfs;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** A chosen file. */
public class VirtualFileWrapper {

    private final File file;

    public VirtualFileWrapper(@NotNull File file) {
        this.file = file;
    }

    public @NotNull File getFile() {
        return file;
    }
}
