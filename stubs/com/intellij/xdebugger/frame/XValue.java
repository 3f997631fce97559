/*
 * Stand-in for the IntelliJ Platform's XValue: a debugger value that presents itself to a node
 * and knows the expression that reads it.
 */
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/** A value of the paused program. */
public abstract class XValue {

    /** Tells {@code node} how the value looks. */
    public abstract void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place);

    /** The expression that reads this value, or a promise of null when there is none. */
    public @NotNull Promise<XExpression> calculateEvaluationExpression() {
        return Promises.resolvedPromise(null);
    }
}
