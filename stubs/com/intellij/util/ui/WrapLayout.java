/*
 * Stand-in for the IntelliJ Platform's WrapLayout: a FlowLayout whose preferred size wraps the
 * components to the container's width, so a row that does not fit grows a line. When the wrapped
 * height changes with the width, the container is laid out again so that its parent makes room.
 */
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.SwingUtilities;

/** A flow layout that wraps. */
public class WrapLayout extends FlowLayout {

    private int laidOutHeight = -1;

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public void layoutContainer(Container target) {
        super.layoutContainer(target);
        int height = size(target, true).height;
        if (height != laidOutHeight) {
            laidOutHeight = height;
            SwingUtilities.invokeLater(target::revalidate);
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return size(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return size(target, false);
    }

    private Dimension size(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            int maxWidth = target.getWidth() > 0 ? target.getWidth() - in.left - in.right - getHgap() * 2
                    : Integer.MAX_VALUE;
            int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            return new Dimension(width + in.left + in.right + getHgap() * 2,
                    height + in.top + in.bottom + getVgap() * 2);
        }
    }
}
