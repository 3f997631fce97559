/*
 * Stand-in for the IntelliJ Platform's JBTextField: a Swing text field that shows a grey hint
 * while it is empty.
 */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/** A text field with an empty-text hint. */
public class JBTextField extends JTextField {

    private final StatusText emptyText = new StatusText();

    public JBTextField(int columns) {
        super(columns);
    }

    /** The hint drawn while the field is empty. */
    public @NotNull StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getText().isEmpty() && !emptyText.getText().isEmpty()) {
            g.setColor(Color.GRAY);
            g.drawString(emptyText.getText(), getInsets().left,
                    getInsets().top + g.getFontMetrics().getAscent());
        }
    }
}
