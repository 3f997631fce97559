/*
 * Stand-in for the IntelliJ Platform's BrowserUtil: opens an address in the desktop's browser
 * where there is one, else prints it.
 */
package com.intellij.ide;

import java.awt.Desktop;
import java.net.URI;

import org.jetbrains.annotations.NotNull;

/** Opens web addresses. */
public final class BrowserUtil {

    private BrowserUtil() {
    }

    public static void browse(@NotNull String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
            // No usable browser: the address is printed below.
        }
        System.out.println("Open in a browser: " + url);
    }
}
