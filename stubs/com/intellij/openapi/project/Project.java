/*
 * Stand-in for the IntelliJ Platform's Project: the open project the debug session belongs to.
 */
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

/** An open project. */
public interface Project {

    @NotNull String getName();
}
