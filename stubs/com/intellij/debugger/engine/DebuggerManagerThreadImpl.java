/*
 * Stand-in for the IntelliJ Platform's DebuggerManagerThreadImpl: one thread that runs the
 * debugger's commands one at a time, in order. When the program ends the thread is closed: the
 * running command is interrupted and every command still queued, or queued later, is cancelled.
 */
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.managerThread.DebuggerCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;

/** The debugger's manager thread. */
public final class DebuggerManagerThreadImpl {

    private final LinkedBlockingQueue<DebuggerCommand> queue = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::run, "DebuggerManagerThread");
    private boolean closed;

    DebuggerManagerThreadImpl() {
        thread.setDaemon(true);
        thread.start();
    }

    /** Queues {@code command}, or cancels it at once when the thread is closed. */
    public void invokeCommand(@NotNull DebuggerCommand command) {
        synchronized (this) {
            if (!closed) {
                queue.add(command);
                return;
            }
        }
        command.commandCancelled();
    }

    private void run() {
        while (true) {
            DebuggerCommand command;
            try {
                command = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                command.action();
            } catch (RuntimeException e) {
                System.err.println("Debugger command failed: " + e);
            }
        }
    }

    /** Ends the thread: the running command is interrupted, the queued ones are cancelled. */
    void close() {
        List<DebuggerCommand> left = new ArrayList<>();
        synchronized (this) {
            closed = true;
            queue.drainTo(left);
        }
        thread.interrupt();
        left.forEach(DebuggerCommand::commandCancelled);
    }
}
