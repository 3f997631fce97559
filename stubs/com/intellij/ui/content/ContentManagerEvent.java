/*
 * Stand-in for the IntelliJ Platform's ContentManagerEvent: names the tab an event is about.
 */
package com.intellij.ui.content;

import org.jetbrains.annotations.NotNull;

/** A tab event. */
public class ContentManagerEvent {

    private final Content content;

    public ContentManagerEvent(@NotNull Content content) {
        this.content = content;
    }

    public @NotNull Content getContent() {
        return content;
    }
}
