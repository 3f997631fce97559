/*
 * Stand-in for the IntelliJ Platform's SuspendContextImpl: one pause of the program, marked
 * resumed, on the manager thread, when the program runs on.
 */
package com.intellij.debugger.engine;

/** One pause. */
public final class SuspendContextImpl {

    private volatile boolean resumed;

    public boolean isResumed() {
        return resumed;
    }

    void setResumed() {
        resumed = true;
    }
}
