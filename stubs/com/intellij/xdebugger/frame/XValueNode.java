/*
 * Stand-in for the IntelliJ Platform's XValueNode: what a value reports its presentation to.
 */
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.frame.presentation.XValuePresentation;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Receives a value's presentation. */
public interface XValueNode {

    void setPresentation(@Nullable Icon icon, @Nullable String type, @NotNull String value, boolean hasChildren);

    void setPresentation(@Nullable Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren);

    /** Given when the presented text is cut and the whole of it can be fetched. */
    void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator);

    /** True once nobody wants the presentation any more. */
    boolean isObsolete();
}
