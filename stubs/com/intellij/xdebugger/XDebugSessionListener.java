/*
 * Stand-in for the IntelliJ Platform's XDebugSessionListener: told when the session pauses,
 * resumes, stops or changes its frame.
 */
package com.intellij.xdebugger;

/** Debug-session events; every method does nothing unless overridden. */
public interface XDebugSessionListener {

    default void sessionPaused() {
    }

    default void sessionResumed() {
    }

    default void sessionStopped() {
    }

    default void stackFrameChanged() {
    }
}
