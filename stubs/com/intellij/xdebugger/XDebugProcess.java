/*
 * Stand-in for the IntelliJ Platform's XDebugProcess: the debugger behind a session, which
 * resumes and stops the program.
 */
package com.intellij.xdebugger;

import org.jetbrains.annotations.NotNull;

/** A debugger process. */
public abstract class XDebugProcess {

    protected XDebugProcess(@NotNull XDebugSession session) {
    }

    /** Lets the paused program run on. */
    public abstract void resume();

    /** Ends the program and the session. */
    public abstract void stop();
}
