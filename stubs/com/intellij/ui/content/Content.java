/*
 * Stand-in for the IntelliJ Platform's Content: one tab, with its component and user data.
 */
package com.intellij.ui.content;

import com.intellij.openapi.util.Key;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tab. */
public interface Content {

    @NotNull JComponent getComponent();

    @NotNull String getDisplayName();

    void setCloseable(boolean closeable);

    boolean isCloseable();

    @Nullable <T> T getUserData(@NotNull Key<T> key);

    <T> void putUserData(@NotNull Key<T> key, @Nullable T value);
}
