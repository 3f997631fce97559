/*
 * Stand-in for the IntelliJ Platform's ContentManagerListener: told when tabs go.
 */
package com.intellij.ui.content;

import org.jetbrains.annotations.NotNull;

/** Tab events; does nothing unless overridden. */
public interface ContentManagerListener {

    default void contentRemoved(@NotNull ContentManagerEvent event) {
    }
}
