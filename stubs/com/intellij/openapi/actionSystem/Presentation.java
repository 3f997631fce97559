/*
 * Stand-in for the IntelliJ Platform's Presentation: an action's text and whether it is enabled
 * and visible where it is shown.
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

/** How an action shows. */
public final class Presentation {

    private @Nullable String text;
    private boolean enabled = true;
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

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabledAndVisible(boolean value) {
        enabled = value;
        visible = value;
    }
}
