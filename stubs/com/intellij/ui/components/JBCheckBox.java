/*
 * Stand-in for the IntelliJ Platform's JBCheckBox: a plain Swing check box.
 */
package com.intellij.ui.components;

import javax.swing.JCheckBox;

/** A check box. */
public class JBCheckBox extends JCheckBox {

    public JBCheckBox(String text) {
        super(text);
    }
}
