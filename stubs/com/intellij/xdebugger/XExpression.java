/*
 * Stand-in for the IntelliJ Platform's XExpression: text to evaluate, with its mode.
 */
package com.intellij.xdebugger;

import com.intellij.xdebugger.evaluation.EvaluationMode;

import org.jetbrains.annotations.NotNull;

/** An expression or code fragment. */
public interface XExpression {

    @NotNull String getExpression();

    @NotNull EvaluationMode getMode();
}
