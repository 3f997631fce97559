/*
 * Stand-in for the IntelliJ Platform's DebugProcess: the Java debugger of one program.
 */
package com.intellij.debugger.engine;

import org.jetbrains.annotations.NotNull;

/** A Java debugger. */
public interface DebugProcess {

    /** The thread that runs this debugger's commands. */
    @NotNull DebuggerManagerThreadImpl getManagerThread();
}
