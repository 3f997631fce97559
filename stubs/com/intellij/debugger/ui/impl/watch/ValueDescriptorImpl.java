/*
 * Stand-in for the IntelliJ Platform's ValueDescriptorImpl: a value of the paused program with its
 * name and declared type.
 */
package com.intellij.debugger.ui.impl.watch;

import com.sun.jdi.Value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A named JDI value and its declared type. */
public final class ValueDescriptorImpl {

    private final String name;
    private final @Nullable Value value;
    private final @Nullable String declaredType;

    public ValueDescriptorImpl(@NotNull String name, @Nullable Value value, @Nullable String declaredType) {
        this.name = name;
        this.value = value;
        this.declaredType = declaredType;
    }

    public @NotNull String getName() {
        return name;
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
