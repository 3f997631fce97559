/*
 * Stand-in for the IntelliJ Platform's LocalVariableProxyImpl: a local variable of a frame.
 */
package com.intellij.debugger.jdi;

import com.sun.jdi.LocalVariable;

import org.jetbrains.annotations.NotNull;

/** A local variable. */
public final class LocalVariableProxyImpl {

    private final LocalVariable variable;

    LocalVariableProxyImpl(@NotNull LocalVariable variable) {
        this.variable = variable;
    }

    public @NotNull LocalVariable getVariable() {
        return variable;
    }

    public @NotNull String name() {
        return variable.name();
    }

    public @NotNull String typeName() {
        return variable.typeName();
    }
}
