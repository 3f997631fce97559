/*
 * Moves debugger reads onto the debugger's manager thread. submit wraps a Callable in a
 * DebuggerCommand and returns a CompletableFuture that only that command completes; run passes the
 * future, with the time limit from the settings, to Evaluation.await.
 */
package com.quatebex.hexgrain.java;

import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.managerThread.DebuggerCommand;
import com.quatebex.hexgrain.core.ReadException;
import com.quatebex.hexgrain.debug.Evaluation;
import com.quatebex.hexgrain.settings.HexgrainSettings;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * Runs JDI reads on the debugger's manager thread.
 */
final class JdiReads {

    private JdiReads() {
    }

    /**
     * Queues {@code read} on the manager thread. The future fails with the
     * read's exception, or with a {@link ReadException} when the debugger
     * cancels the command.
     */
    @NotNull
    static <T> CompletableFuture<T> submit(@NotNull DebugProcess process,
                                           @NotNull Callable<T> read) {
        CompletableFuture<T> f = new CompletableFuture<>();
        process.getManagerThread().invokeCommand(new DebuggerCommand() {
            @Override
            public void action() {
                // If the future is already done, for example cancelled by a caller before the
                // command ran, the read is skipped.
                if (f.isDone()) {
                    return;
                }
                try {
                    f.complete(read.call());
                } catch (Throwable t) { // Error included
                    f.completeExceptionally(t);
                }
            }

            @Override
            public void commandCancelled() {
                // Has no effect if action already completed the future, because a
                // CompletableFuture keeps its first outcome.
                f.completeExceptionally(new ReadException(
                        "the debugger cancelled the read (the program resumed or the debug session ended)"));
            }
        });
        return f;
    }

    /** A read bounded by the time limit from the settings. */
    static <T> T run(@NotNull DebugProcess process, @NotNull String what,
                     @NotNull Callable<T> read) throws ReadException {
        // The limit is fetched on every call and clamped to 1 to 120 seconds in the settings, so a
        // changed setting applies to the next read.
        return Evaluation.await(submit(process, read),
                HexgrainSettings.getInstance().readLimitMillis(), what);
    }
}
