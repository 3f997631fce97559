/*
 * Stand-in for the IntelliJ Platform's RunnerLayoutUi: the tabs of a debug session's window.
 */
package com.intellij.execution.ui;

import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.Disposable;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManagerListener;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A session window's tabs. */
public interface RunnerLayoutUi {

    @NotNull Content createContent(@NotNull String contentId, @NotNull JComponent component,
                                   @NotNull String displayName, @Nullable Icon icon,
                                   @Nullable JComponent toFocus);

    @NotNull Content addContent(@NotNull Content content, int defaultTabId, @NotNull PlaceInGrid defaultPlace,
                                boolean defaultIsMinimized);

    Content @NotNull [] getContents();

    void selectAndFocus(@NotNull Content content, boolean requestFocus, boolean forced);

    /** Adds a listener that is removed when {@code parent} is disposed. */
    void addListener(@NotNull ContentManagerListener listener, @NotNull Disposable parent);
}
