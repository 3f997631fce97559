/*
 * Stand-in for the IntelliJ Platform's JavaValue: a JDI value of the paused program, presented
 * with its declared type, and read again by its expression.
 */
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/** A Java value. */
public final class JavaValue extends XValue {

    private final ValueDescriptorImpl descriptor;
    private final EvaluationContextImpl context;
    private final @Nullable String expression;

    public JavaValue(@NotNull ValueDescriptorImpl descriptor, @NotNull EvaluationContextImpl context,
                     @Nullable String expression) {
        this.descriptor = descriptor;
        this.context = context;
        this.expression = expression;
    }

    public @NotNull ValueDescriptorImpl getDescriptor() {
        return descriptor;
    }

    public @NotNull EvaluationContextImpl getEvaluationContext() {
        return context;
    }

    @Override
    public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
        // Renders only from the raw JDI value, with no type renderers and no toString call in the
        // program, both of which the platform's JavaValue can use.
        Value v = descriptor.getValue();
        String type = descriptor.getDeclaredType() != null ? descriptor.getDeclaredType()
                : v != null ? v.type().name() : null;
        node.setPresentation(null, new XValuePresentation() {
            @Override
            public @Nullable String getType() {
                return type;
            }

            @Override
            public void renderValue(@NotNull XValueTextRenderer renderer) {
                try {
                    if (v == null) {
                        renderer.renderKeywordValue("null");
                    } else if (v instanceof StringReference s) {
                        renderer.renderStringValue(s.value());
                    } else if (v instanceof PrimitiveValue p) {
                        renderer.renderNumericValue(p.toString());
                    } else if (v instanceof ArrayReference a) {
                        renderer.renderValue("{" + ((ArrayType) a.type()).componentTypeName() + "["
                                + a.length() + "]@" + a.uniqueID() + "}");
                    } else if (v instanceof ObjectReference o) {
                        String name = o.referenceType().name();
                        renderer.renderValue("{" + name.substring(name.lastIndexOf('.') + 1) + "@"
                                + o.uniqueID() + "}");
                    }
                } catch (RuntimeException e) {
                    renderer.renderError("cannot be read: " + e.getMessage());
                }
            }
        }, v instanceof ObjectReference && !(v instanceof StringReference));
    }

    @Override
    public @NotNull Promise<XExpression> calculateEvaluationExpression() {
        return Promises.resolvedPromise(expression == null ? null
                : XDebuggerUtil.getInstance().createExpression(expression, null, null, EvaluationMode.EXPRESSION));
    }
}
