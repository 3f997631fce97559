/*
 * Stand-in for the IntelliJ Platform's Configurable: one page of the Settings dialog.
 */
package com.intellij.openapi.options;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/** A settings page: its form, whether it differs from the stored values, and apply and reset. */
public interface Configurable {

    @Nls String getDisplayName();

    @Nullable JComponent createComponent();

    boolean isModified();

    void apply();

    void reset();
}
