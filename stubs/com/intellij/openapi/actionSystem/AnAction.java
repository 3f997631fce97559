/*
 * Stand-in for the IntelliJ Platform's AnAction: a menu action with a template presentation,
 * an update that decides how it shows, and the work it does when chosen.
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

/** An action. */
public abstract class AnAction {

    private final Presentation templatePresentation = new Presentation(null);

    /** The text and state every event's presentation starts from. */
    public final @NotNull Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    /** Sets the event's presentation for the place it is shown; enabled and visible by default. */
    public void update(@NotNull AnActionEvent e) {
    }

    public abstract void actionPerformed(@NotNull AnActionEvent e);

    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }
}
