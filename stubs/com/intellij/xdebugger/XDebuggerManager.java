/*
 * Stand-in for the IntelliJ Platform's XDebuggerManager: knows the project's current debug
 * session, the newest one started.
 */
package com.intellij.xdebugger;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The debug sessions of a project. */
public final class XDebuggerManager {

    private static final XDebuggerManager INSTANCE = new XDebuggerManager();

    private volatile @Nullable XDebugSession current;

    private XDebuggerManager() {
    }

    public static @NotNull XDebuggerManager getInstance(@NotNull Project project) {
        return INSTANCE;
    }

    public @Nullable XDebugSession getCurrentSession() {
        return current;
    }

    /** Makes {@code session} the current one, or clears it with null; the sessions call it. */
    public void setCurrentSession(@Nullable XDebugSession session) {
        current = session;
    }
}
