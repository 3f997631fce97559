/*
 * Stand-in for the IntelliJ Platform's DataContext: what the place an action is invoked from
 * knows, by key.
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Data available to an action. */
public interface DataContext {

    @Nullable <T> T getData(@NotNull DataKey<T> key);
}
