/*
 * Stand-in for the IntelliJ Platform's JBSplitter: two components side by side with a movable
 * divider, or the first one alone while there is no second.
 */
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.jetbrains.annotations.Nullable;

/** A splitter of two components. */
public class JBSplitter extends JPanel {

    private final boolean vertical;
    private float proportion;
    private @Nullable JComponent first;
    private @Nullable JComponent second;

    public JBSplitter(boolean vertical, float proportion) {
        super(new BorderLayout());
        this.vertical = vertical;
        this.proportion = proportion;
    }

    public void setFirstComponent(@Nullable JComponent c) {
        first = c;
        rebuild();
    }

    public void setSecondComponent(@Nullable JComponent c) {
        second = c;
        rebuild();
    }

    public @Nullable JComponent getSecondComponent() {
        return second;
    }

    public void setProportion(float proportion) {
        this.proportion = proportion;
        rebuild();
    }

    /** Swing's split pane already lets the divider pass the minimum sizes it is given. */
    public void setHonorComponentsMinimumSize(boolean honor) {
    }

    private void rebuild() {
        removeAll();
        if (first != null && second != null) {
            JSplitPane split = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT
                    : JSplitPane.HORIZONTAL_SPLIT, first, second);
            split.setResizeWeight(proportion);
            add(split, BorderLayout.CENTER);
        } else if (first != null || second != null) {
            add(first != null ? first : second, BorderLayout.CENTER);
        }
        revalidate();
    }
}
