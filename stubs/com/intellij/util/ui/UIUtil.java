/*
 * Stand-in for the IntelliJ Platform's UIUtil: the tree colours of the look and feel.
 */
package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;

/** Look-and-feel colours. */
public final class UIUtil {

    private UIUtil() {
    }

    public static @NotNull Color getTreeForeground() {
        Color c = UIManager.getColor("Tree.foreground");
        return c != null ? c : Color.BLACK;
    }

    public static @NotNull Color getTreeBackground() {
        Color c = UIManager.getColor("Tree.background");
        return c != null ? c : Color.WHITE;
    }
}
