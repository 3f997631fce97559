/*
 * Stand-in for the IntelliJ Platform's Presentation: an action's text and whether it is shown.
 * Enabled and visible are set together, and only visibility is read here.
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

/** How an action shows. */
public final class Presentation {

    private @Nullable String text;
    private boolean visible = true;

    public Presentation(@Nullable String text) {
        this.text = text;
    }

    public @Nullable String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabledAndVisible(boolean value) {
        visible = value;
    }
}
