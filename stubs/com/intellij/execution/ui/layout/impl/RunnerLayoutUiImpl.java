/*
 * Stand-in for the IntelliJ Platform's RunnerLayoutUiImpl: a session's tabs as a Swing tabbed
 * pane. A closeable tab has a close button; closing removes the tab and tells the listeners.
 */
package com.intellij.execution.ui.layout.impl;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;
import com.intellij.ui.content.impl.ContentImpl;

import java.awt.FlowLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A session window's tabs. */
public final class RunnerLayoutUiImpl implements RunnerLayoutUi {

    private final JTabbedPane tabs = new JTabbedPane();
    private final List<Content> contents = new CopyOnWriteArrayList<>();
    private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();

    /** The tabbed pane the window shows. */
    public @NotNull JTabbedPane getComponent() {
        return tabs;
    }

    /**
     * This stub drops contentId; the platform keeps it as the content's id.
     */
    @Override
    public @NotNull Content createContent(@NotNull String contentId, @NotNull JComponent component,
                                          @NotNull String displayName, @Nullable Icon icon,
                                          @Nullable JComponent toFocus) {
        return new ContentImpl(component, displayName, icon, toFocus);
    }

    /**
     * This stub ignores defaultTabId, defaultPlace and defaultIsMinimized and adds every content
     * as a plain tab, unlike the platform, which places content by tab and grid place.
     */
    @Override
    public @NotNull Content addContent(@NotNull Content content, int defaultTabId,
                                       @NotNull PlaceInGrid defaultPlace, boolean defaultIsMinimized) {
        contents.add(content);
        tabs.addTab(content.getDisplayName(), content instanceof ContentImpl c ? c.getIcon() : null,
                content.getComponent());
        if (content.isCloseable()) {
            JPanel title = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            title.setOpaque(false);
            title.add(new JLabel(content.getDisplayName()));
            JButton close = new JButton("\u00d7");
            close.setToolTipText("Close tab");
            close.setBorderPainted(false);
            close.setContentAreaFilled(false);
            close.addActionListener(e -> removeContent(content));
            title.add(close);
            tabs.setTabComponentAt(tabs.indexOfComponent(content.getComponent()), title);
        }
        return content;
    }

    /** Closes the tab of {@code content} and tells the listeners. */
    public void removeContent(@NotNull Content content) {
        if (!contents.remove(content)) {
            return;
        }
        tabs.remove(content.getComponent());
        for (ContentManagerListener l : listeners) {
            l.contentRemoved(new ContentManagerEvent(content));
        }
    }

    @Override
    public Content @NotNull [] getContents() {
        return contents.toArray(new Content[0]);
    }

    @Override
    public void selectAndFocus(@NotNull Content content, boolean requestFocus, boolean forced) {
        tabs.setSelectedComponent(content.getComponent());
        if (requestFocus && content instanceof ContentImpl c) {
            c.getPreferredFocusableComponent().requestFocusInWindow();
        }
    }

    @Override
    public void addListener(@NotNull ContentManagerListener listener, @NotNull Disposable parent) {
        listeners.add(listener);
        Disposer.register(parent, () -> listeners.remove(listener));
    }
}
