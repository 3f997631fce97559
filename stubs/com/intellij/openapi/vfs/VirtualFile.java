/*
 * Stand-in for the IntelliJ Platform's VirtualFile: a source file the debugger points at.
 */
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

/** A file, by name. */
public abstract class VirtualFile {

    /** The file name with its extension. */
    public abstract @NotNull String getName();
}
