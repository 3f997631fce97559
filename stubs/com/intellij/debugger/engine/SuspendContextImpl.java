/*
 * Stand-in for the IntelliJ Platform's SuspendContextImpl: one pause of the program, marked
 * resumed, on the manager thread, when the program runs on.
 */
package com.intellij.debugger.engine;

import com.sun.jdi.ThreadReference;

import org.jetbrains.annotations.NotNull;

/** One pause. */
public final class SuspendContextImpl {

    private final ThreadReference thread;
    private volatile boolean resumed;

    SuspendContextImpl(@NotNull ThreadReference thread) {
        this.thread = thread;
    }

    public @NotNull ThreadReference getThread() {
        return thread;
    }

    public boolean isResumed() {
        return resumed;
    }

    void setResumed() {
        resumed = true;
    }
}
