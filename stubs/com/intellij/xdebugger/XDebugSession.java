/*
 * Stand-in for the IntelliJ Platform's XDebugSession: one debug session, its paused frame, its
 * listeners and the tabs of its window.
 */
package com.intellij.xdebugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.frame.XStackFrame;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A debug session. */
public interface XDebugSession {

    DataKey<XDebugSession> DATA_KEY = DataKey.create("XDebugSessionTab.XDebugSession");

    @NotNull Project getProject();

    @NotNull XDebugProcess getDebugProcess();

    /** Adds a listener that is removed when {@code parentDisposable} is disposed. */
    void addSessionListener(@NotNull XDebugSessionListener listener, @NotNull Disposable parentDisposable);

    /** The session's tabs, or null when it has no window. */
    @Nullable RunnerLayoutUi getUI();

    @Nullable ConsoleView getConsoleView();

    /** The selected frame of the paused thread, or null while running. */
    @Nullable XStackFrame getCurrentStackFrame();

    boolean isSuspended();
}
