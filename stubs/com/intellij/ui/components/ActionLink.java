/*
 * Stand-in for the IntelliJ Platform's ActionLink: a borderless button drawn as a link.
 */
package com.intellij.ui.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;

/** A link that performs an action when clicked. */
public class ActionLink extends JButton {

    public ActionLink(@NotNull String text, @NotNull ActionListener listener) {
        super(text);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setForeground(new Color(0x2470B3));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addActionListener(listener);
    }

    /** Marks the link as leading outside the IDE. */
    public void setExternalLinkIcon() {
        setText(getText() + " \u2197");
    }
}
