/*
 * Stand-in for the IntelliJ Platform's CopyPasteManager: the system clipboard.
 */
package com.intellij.openapi.ide;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import org.jetbrains.annotations.NotNull;

/** Puts contents on the system clipboard. */
public final class CopyPasteManager {

    private static final CopyPasteManager INSTANCE = new CopyPasteManager();

    private CopyPasteManager() {
    }

    public static @NotNull CopyPasteManager getInstance() {
        return INSTANCE;
    }

    public void setContents(@NotNull Transferable content) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content,
                content instanceof StringSelection s ? s : null);
    }
}
