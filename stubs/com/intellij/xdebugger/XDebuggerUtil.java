/*
 * Stand-in for the IntelliJ Platform's XDebuggerUtil: makes expressions.
 */
package com.intellij.xdebugger;

import com.intellij.xdebugger.evaluation.EvaluationMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Debugger helpers. */
public final class XDebuggerUtil {

    private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

    private XDebuggerUtil() {
    }

    public static @NotNull XDebuggerUtil getInstance() {
        return INSTANCE;
    }

    /**
     * An expression of {@code text}. The stand-in's debuggers each know their one language, so
     * the language and the custom info are not kept.
     */
    public @NotNull XExpression createExpression(@NotNull String text, @Nullable Object language,
                                                 @Nullable String customInfo, @NotNull EvaluationMode mode) {
        return new Expression(text, mode);
    }

    private record Expression(@NotNull String getExpression, @NotNull EvaluationMode getMode)
            implements XExpression {
    }
}
