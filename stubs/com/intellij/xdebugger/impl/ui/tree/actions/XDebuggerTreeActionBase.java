/*
 * Stand-in for the IntelliJ Platform's XDebuggerTreeActionBase: an action on the selected row of
 * the Variables view. The stand-in's view puts that row into the data context under
 * SELECTED_NODE.
 */
package com.intellij.xdebugger.impl.ui.tree.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Base of actions on a selected debugger value. */
public abstract class XDebuggerTreeActionBase extends AnAction {

    /** The row the Variables view has selected. */
    public static final DataKey<XValueNodeImpl> SELECTED_NODE = DataKey.create("xdebugger.selected.node");

    public static @Nullable XValueNodeImpl getSelectedNode(@NotNull DataContext dataContext) {
        return dataContext.getData(SELECTED_NODE);
    }

    public static @Nullable XValue getSelectedValue(@NotNull DataContext dataContext) {
        XValueNodeImpl node = getSelectedNode(dataContext);
        return node != null ? node.getValueContainer() : null;
    }
}
