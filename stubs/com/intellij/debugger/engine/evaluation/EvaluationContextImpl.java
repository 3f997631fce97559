/*
 * Stand-in for the IntelliJ Platform's EvaluationContextImpl: the debugger a value was read with.
 */
package com.intellij.debugger.engine.evaluation;

import com.intellij.debugger.engine.DebugProcessImpl;

import org.jetbrains.annotations.NotNull;

/** Where a value came from. */
public final class EvaluationContextImpl {

    private final DebugProcessImpl process;

    public EvaluationContextImpl(@NotNull DebugProcessImpl process) {
        this.process = process;
    }

    public @NotNull DebugProcessImpl getDebugProcess() {
        return process;
    }
}
