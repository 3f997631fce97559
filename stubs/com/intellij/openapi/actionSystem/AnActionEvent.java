/*
 * Stand-in for the IntelliJ Platform's AnActionEvent: one showing or invocation of an action,
 * with its data context and its own presentation.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An action event. */
public class AnActionEvent {

    private final DataContext dataContext;
    private final Presentation presentation;

    public AnActionEvent(@NotNull DataContext dataContext, @NotNull Presentation presentation) {
        this.dataContext = dataContext;
        this.presentation = presentation;
    }

    public @NotNull DataContext getDataContext() {
        return dataContext;
    }

    public @Nullable <T> T getData(@NotNull DataKey<T> key) {
        return dataContext.getData(key);
    }

    public @NotNull Presentation getPresentation() {
        return presentation;
    }

    public @Nullable Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }
}
