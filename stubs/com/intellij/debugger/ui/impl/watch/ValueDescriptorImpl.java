/*
 * Stand-in for the IntelliJ Platform's ValueDescriptorImpl: a value of the paused program with its
 * declared type.
 */
package com.intellij.debugger.ui.impl.watch;

import com.sun.jdi.Value;

import org.jetbrains.annotations.Nullable;

/** A JDI value and its declared type. */
public final class ValueDescriptorImpl {

    private final @Nullable Value value;
    private final @Nullable String declaredType;

    public ValueDescriptorImpl(@Nullable Value value, @Nullable String declaredType) {
        this.value = value;
        this.declaredType = declaredType;
    }

    /** The runtime value; null for a null reference. */
    public @Nullable Value getValue() {
        return value;
    }

    /** The declared type, as Java spells it, or null when unknown. */
    public @Nullable String getDeclaredType() {
        return declaredType;
    }
}
