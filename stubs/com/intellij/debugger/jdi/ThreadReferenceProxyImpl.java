/*
 * Stand-in for the IntelliJ Platform's ThreadReferenceProxyImpl: a thread of the program.
 */
package com.intellij.debugger.jdi;

import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.ThreadReference;

import org.jetbrains.annotations.NotNull;

/** A thread. */
public final class ThreadReferenceProxyImpl {

    private final ThreadReference thread;

    public ThreadReferenceProxyImpl(@NotNull ThreadReference thread) {
        this.thread = thread;
    }

    public @NotNull ThreadReference getThreadReference() {
        return thread;
    }

    /** The number of frames on the paused thread. */
    public int frameCount() throws EvaluateException {
        try {
            return thread.frameCount();
        } catch (IncompatibleThreadStateException e) {
            throw new EvaluateException("The thread is not paused", e);
        }
    }
}
