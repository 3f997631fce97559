/*
 * Stand-in for the IntelliJ Platform's XDebugSessionImpl: the state of one debug session. Its
 * debugger reports pauses (positionReached) and the end of the program (stopped); the window
 * resumes, stops and selects frames through it. Listeners are told on the calling thread.
 */
package com.intellij.xdebugger.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.layout.impl.RunnerLayoutUiImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.frame.XStackFrame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A debug session. */
public final class XDebugSessionImpl implements XDebugSession {

    private final Project project;
    private final String name;
    private final RunnerLayoutUiImpl ui = new RunnerLayoutUiImpl();
    private final List<XDebugSessionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile XDebugProcess process;
    private volatile List<XStackFrame> frames = List.of();
    private volatile @Nullable XStackFrame currentFrame;
    private volatile boolean suspended;
    private volatile boolean stopped;

    public XDebugSessionImpl(@NotNull Project project, @NotNull String name) {
        this.project = project;
        this.name = name;
        XDebuggerManager.getInstance(project).setCurrentSession(this);
    }

    /** Attaches the debugger that runs this session. */
    public void setDebugProcess(@NotNull XDebugProcess process) {
        this.process = process;
    }

    public @NotNull String getSessionName() {
        return name;
    }

    @Override
    public @NotNull Project getProject() {
        return project;
    }

    @Override
    public @NotNull XDebugProcess getDebugProcess() {
        return process;
    }

    @Override
    public void addSessionListener(@NotNull XDebugSessionListener listener, @NotNull Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    @Override
    public @NotNull RunnerLayoutUiImpl getUI() {
        return ui;
    }

    @Override
    public @Nullable ConsoleView getConsoleView() {
        return null;
    }

    @Override
    public @Nullable XStackFrame getCurrentStackFrame() {
        return currentFrame;
    }

    @Override
    public boolean isSuspended() {
        return suspended;
    }

    /** The paused thread's frames, top first; empty while running. */
    public @NotNull List<XStackFrame> getFrames() {
        return frames;
    }

    /** The program paused with these frames: the top one is selected. */
    public void positionReached(@NotNull List<XStackFrame> frames) {
        this.frames = List.copyOf(frames);
        this.currentFrame = frames.isEmpty() ? null : frames.get(0);
        suspended = true;
        listeners.forEach(XDebugSessionListener::sessionPaused);
    }

    /** Selects another frame of the paused thread. */
    public void setCurrentStackFrame(@NotNull XStackFrame frame) {
        if (!suspended || frame == currentFrame) {
            return;
        }
        currentFrame = frame;
        listeners.forEach(XDebugSessionListener::stackFrameChanged);
    }

    /** Lets the paused program run on. */
    public void resume() {
        if (!suspended) {
            return;
        }
        suspended = false;
        frames = List.of();
        currentFrame = null;
        // Listeners hear of the resume before the program runs, so it cannot come after the next
        // pause.
        listeners.forEach(XDebugSessionListener::sessionResumed);
        process.resume();
    }

    /** Ends the program; the debugger then reports stopped. */
    public void stop() {
        if (!stopped) {
            process.stop();
        }
    }

    /** The program has ended. */
    public void stopped() {
        if (stopped) {
            return;
        }
        stopped = true;
        suspended = false;
        frames = List.of();
        currentFrame = null;
        XDebuggerManager manager = XDebuggerManager.getInstance(project);
        if (manager.getCurrentSession() == this) {
            manager.setCurrentSession(null);
        }
        listeners.forEach(XDebugSessionListener::sessionStopped);
    }
}
