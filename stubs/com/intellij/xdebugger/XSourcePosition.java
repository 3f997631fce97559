/*
 * Stand-in for the IntelliJ Platform's XSourcePosition: a line of a source file.
 */
package com.intellij.xdebugger;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/** A position in source. */
public interface XSourcePosition {

    @NotNull VirtualFile getFile();
}
