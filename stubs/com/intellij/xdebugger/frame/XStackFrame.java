/*
 * Stand-in for the IntelliJ Platform's XStackFrame: one frame of a paused thread, with its
 * variables, its source position and its evaluator.
 */
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A stack frame. Its toString is the line the Frames list shows. */
public abstract class XStackFrame {

    /** The frame's evaluator, or null when it cannot evaluate. */
    public @Nullable XDebuggerEvaluator getEvaluator() {
        return null;
    }

    public @Nullable XSourcePosition getSourcePosition() {
        return null;
    }

    /** Gives {@code node} the frame's variables. */
    public void computeChildren(@NotNull XCompositeNode node) {
        node.addChildren(new XValueChildrenList(), true);
    }
}
