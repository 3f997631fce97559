/*
 * Stand-in for the IntelliJ Platform's EvaluateException: reading or evaluating in a frame failed.
 */
package com.intellij.debugger.engine.evaluation;

import org.jetbrains.annotations.Nullable;

/** A failed read or evaluation, with its JDI cause. */
public class EvaluateException extends Exception {

    public EvaluateException(String message) {
        super(message);
    }

    public EvaluateException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
