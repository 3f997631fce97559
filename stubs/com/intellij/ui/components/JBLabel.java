/*
 * Stand-in for the IntelliJ Platform's JBLabel: a plain Swing label. HTML text wraps in Swing
 * already, so auto wrapping only needs to be allowed.
 */
package com.intellij.ui.components;

import javax.swing.JLabel;

/** A label. */
public class JBLabel extends JLabel {

    public JBLabel(String text) {
        super(text);
    }

    /** Lets HTML text wrap to the label's width. */
    public void setAllowAutoWrapping(boolean allow) {
        putClientProperty("html.disable", !allow ? Boolean.TRUE : null);
    }
}
