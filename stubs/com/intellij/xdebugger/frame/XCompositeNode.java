/*
 * Stand-in for the IntelliJ Platform's XCompositeNode: receives the children of a frame.
 */
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

/** A node that takes children. */
public interface XCompositeNode {

    void addChildren(@NotNull XValueChildrenList children, boolean last);
}
