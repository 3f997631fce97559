/*
 * Stand-in for the IntelliJ Platform's FormBuilder: lays out labelled rows of a settings form in
 * two columns with a GridBagLayout.
 */
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.jetbrains.annotations.NotNull;

/** Builds a form panel row by row. */
public class FormBuilder {

    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    public static @NotNull FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    /** A label in the left column and the component in the right one. */
    public @NotNull FormBuilder addLabeledComponent(@NotNull String label, @NotNull JComponent component) {
        JLabel l = new JLabel(label);
        l.setLabelFor(component);
        add(l, 0, 1, 0, 0);
        add(component, 1, 1, 1, 0);
        row++;
        return this;
    }

    /** A component under the right column, indented by {@code indent}. */
    public @NotNull FormBuilder addComponentToRightColumn(@NotNull JComponent component, int indent) {
        add(component, 1, 1, 1, indent);
        row++;
        return this;
    }

    public @NotNull FormBuilder addSeparator() {
        add(new JSeparator(), 0, 2, 1, 0);
        row++;
        return this;
    }

    /** A component across both columns. */
    public @NotNull FormBuilder addComponent(@NotNull JComponent component) {
        add(component, 0, 2, 1, 0);
        row++;
        return this;
    }

    /** A component across both columns that takes the remaining height. */
    public @NotNull FormBuilder addComponentFillVertically(@NotNull JComponent component, int indent) {
        GridBagConstraints c = constraints(0, 2, 1, indent);
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        panel.add(component, c);
        row++;
        return this;
    }

    public @NotNull JPanel getPanel() {
        return panel;
    }

    private void add(JComponent component, int column, int width, double weightx, int indent) {
        panel.add(component, constraints(column, width, weightx, indent));
    }

    private GridBagConstraints constraints(int column, int width, double weightx, int indent) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row;
        c.gridwidth = width;
        c.weightx = weightx;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 4 + indent, 2, 4);
        return c;
    }
}
