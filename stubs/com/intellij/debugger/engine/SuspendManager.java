/*
 * Stand-in for the IntelliJ Platform's SuspendManager: keeps track of the program's pauses.
 */
package com.intellij.debugger.engine;

import org.jetbrains.annotations.Nullable;

/** The pauses of the program. */
public interface SuspendManager {

    /** The pause the program is in, or null while it runs. */
    @Nullable SuspendContextImpl getPausedContext();
}
