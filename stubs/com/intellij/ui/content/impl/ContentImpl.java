/*
 * Stand-in for the IntelliJ Platform's ContentImpl: a tab's component, title, icon and user data.
 */
package com.intellij.ui.content.impl;

import com.intellij.openapi.util.Key;
import com.intellij.ui.content.Content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tab. */
public final class ContentImpl implements Content {

    private final JComponent component;
    private final String displayName;
    private final @Nullable Icon icon;
    private final @Nullable JComponent toFocus;
    private final Map<Key<?>, Object> userData = new ConcurrentHashMap<>();
    /**
     * Starts false in this stub, so a tab is not closeable until setCloseable(true) is called; the
     * platform's ContentImpl starts closeable.
     */
    private boolean closeable;

    public ContentImpl(@NotNull JComponent component, @NotNull String displayName, @Nullable Icon icon,
                       @Nullable JComponent toFocus) {
        this.component = component;
        this.displayName = displayName;
        this.icon = icon;
        this.toFocus = toFocus;
    }

    @Override
    public @NotNull JComponent getComponent() {
        return component;
    }

    @Override
    public @NotNull String getDisplayName() {
        return displayName;
    }

    public @Nullable Icon getIcon() {
        return icon;
    }

    /** The component focused when the tab is selected with focus. */
    public @NotNull JComponent getPreferredFocusableComponent() {
        return toFocus != null ? toFocus : component;
    }

    @Override
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    @Override
    public boolean isCloseable() {
        return closeable;
    }

    @Override
    @SuppressWarnings("unchecked")
    public @Nullable <T> T getUserData(@NotNull Key<T> key) {
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(@NotNull Key<T> key, @Nullable T value) {
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }
}
