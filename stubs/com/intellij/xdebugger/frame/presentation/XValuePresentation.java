/*
 * Stand-in for the IntelliJ Platform's XValuePresentation: a value's type text and how its text
 * is rendered, part by part.
 */
package com.intellij.xdebugger.frame.presentation;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How a value is shown. */
public abstract class XValuePresentation {

    /** The type text, or null. */
    public @Nullable String getType() {
        return null;
    }

    public abstract void renderValue(@NotNull XValueTextRenderer renderer);

    /** Receives the parts of a value's text. */
    public interface XValueTextRenderer {

        void renderValue(@NotNull String value);

        void renderStringValue(@NotNull String value);

        void renderNumericValue(@NotNull String value);

        void renderKeywordValue(@NotNull String value);

        void renderValue(@NotNull String value, @NotNull TextAttributesKey key);

        void renderStringValue(@NotNull String value, @Nullable String additionalSpecialCharsToHighlight,
                               int maxLength);

        void renderComment(@NotNull String comment);

        void renderSpecialSymbol(@NotNull String symbol);

        void renderError(@NotNull String error);
    }
}
