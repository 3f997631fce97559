/*
 * Stand-in for the IntelliJ Platform's DebuggerSession: joins a Java debug session to its
 * debugger.
 */
package com.intellij.debugger.impl;

import com.intellij.debugger.engine.DebugProcessImpl;

import org.jetbrains.annotations.NotNull;

/** The Java side of a debug session. */
public final class DebuggerSession {

    private final DebugProcessImpl process;

    public DebuggerSession(@NotNull DebugProcessImpl process) {
        this.process = process;
    }

    public @NotNull DebugProcessImpl getProcess() {
        return process;
    }
}
