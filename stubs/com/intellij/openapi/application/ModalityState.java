/*
 * Stand-in for the IntelliJ Platform's ModalityState. The stand-in's invokeLater runs on the
 * Swing event thread whatever dialog is open, so every state behaves as any().
 */
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

/** When a posted runnable may run relative to modal dialogs. */
public final class ModalityState {

    private static final ModalityState ANY = new ModalityState();

    private ModalityState() {
    }

    /** Runs even while a modal dialog is open. */
    public static @NotNull ModalityState any() {
        return ANY;
    }
}
