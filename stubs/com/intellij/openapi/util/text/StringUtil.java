/*
 * Stand-in for the IntelliJ Platform's StringUtil: the one string helper the plug-in uses.
 */
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

/** String helpers. */
public final class StringUtil {

    private StringUtil() {
    }

    /** Replaces the XML special characters with their entities. */
    public static @NotNull String escapeXmlEntities(@NotNull String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
