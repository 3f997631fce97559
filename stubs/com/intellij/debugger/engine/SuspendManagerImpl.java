/*
 * Stand-in for the IntelliJ Platform's SuspendManagerImpl: holds the newest pause of the program.
 */
package com.intellij.debugger.engine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The newest pause. */
public final class SuspendManagerImpl implements SuspendManager {

    private volatile @Nullable SuspendContextImpl context;

    @Override
    public @Nullable SuspendContextImpl getPausedContext() {
        SuspendContextImpl c = context;
        return c != null && !c.isResumed() ? c : null;
    }

    void paused(@NotNull SuspendContextImpl c) {
        context = c;
    }
}
