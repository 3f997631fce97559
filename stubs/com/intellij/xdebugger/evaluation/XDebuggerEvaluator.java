/*
 * Stand-in for the IntelliJ Platform's XDebuggerEvaluator: evaluates an expression in a paused
 * frame and answers through a callback.
 */
package com.intellij.xdebugger.evaluation;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A frame's evaluator. */
public abstract class XDebuggerEvaluator {

    /** Evaluates {@code expression}; exactly one of the callback's methods is called. */
    public abstract void evaluate(@NotNull XExpression expression, @NotNull XEvaluationCallback callback,
                                  @Nullable XSourcePosition expressionPosition);

    /** The outcome of an evaluation. */
    public interface XEvaluationCallback {

        void evaluated(@NotNull XValue result);

        void errorOccurred(@NotNull String errorMessage);
    }
}
