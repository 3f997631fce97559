/*
 * Stand-in for the IntelliJ Platform's XFullValueEvaluator: fetches the whole text of a value
 * whose presentation was cut.
 */
package com.intellij.xdebugger.frame;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Fetches a value's full text. */
public abstract class XFullValueEvaluator {

    public abstract void startEvaluation(@NotNull XFullValueEvaluationCallback callback);

    /** The outcome of a full-value fetch. */
    public interface XFullValueEvaluationCallback {

        void evaluated(@NotNull String fullValue);

        void evaluated(@NotNull String fullValue, @Nullable Font font);

        void errorOccurred(@NotNull String errorMessage);

        boolean isObsolete();
    }
}
