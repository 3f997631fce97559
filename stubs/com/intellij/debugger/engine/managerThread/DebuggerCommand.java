/*
 * Stand-in for the IntelliJ Platform's DebuggerCommand: work for the debugger's manager thread.
 */
package com.intellij.debugger.engine.managerThread;

/** A command run on the manager thread, or cancelled when the debugger goes first. */
public interface DebuggerCommand {

    void action();

    void commandCancelled();
}
