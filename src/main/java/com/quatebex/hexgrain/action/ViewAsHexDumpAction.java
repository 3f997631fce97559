/*
 * Adds a debugger tree action that opens a hex tab for the selected value. findTarget asks each
 * registered ArraySupport provider, in extension-list order, to describe the value, and update and
 * actionPerformed both rely on it. Opening first computes the value's evaluation expression
 * asynchronously. It then hands the result to HexTabController.open on the event thread, with the
 * expression used as both the tab title and the key for reusing a tab.
 */
package com.quatebex.hexgrain.action;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.quatebex.hexgrain.support.ArraySupport;
import com.quatebex.hexgrain.support.Shape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * “View as Hex Dump” for the selected debugger tree value.
 *
 * <p>The action asks the registered {@link ArraySupport} providers in turn and
 * uses the first one that describes the value; the node’s presentation type is
 * passed along for that decision.
 *
 * <p>The item is enabled and visible only for a value some provider accepts,
 * and only while there is a debug session.
 */
public final class ViewAsHexDumpAction extends AnAction implements DumbAware {

    public static final String ID = "Hexgrain.ViewAsHexDump";

    /** What the action found under the cursor. */
    public record Target(
            @NotNull XValue value,
            @Nullable XValueNodeImpl node,
            @NotNull ArraySupport support,
            @NotNull Shape shape,
            @Nullable String typeText) {

        public @NotNull String name() {
            // Nodes without a name, and values with no node, are titled with the literal "value".
            return node != null && node.getName() != null ? node.getName() : "value";
        }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // update runs on a background thread, so findTarget and the provider describe calls are
        // made off the event thread.
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Target target = findTarget(e.getDataContext());
        // Hidden, not just disabled, when no provider accepts the value or no session can be
        // found.
        e.getPresentation().setEnabledAndVisible(target != null && session(e) != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Target target = findTarget(e.getDataContext());
        XDebugSession session = session(e);
        // The target is looked up again at click time rather than carried over from update, and
        // the action quietly does nothing if it is gone.
        if (target == null || session == null) return;
        open(session, target);
    }

    /** Opens a hex panel for a resolved target. */
    public static void open(@NotNull XDebugSession session, @NotNull Target target) {
        // The evaluation expression, when there is one, is the tab title and
        // doubles as the tab identity; the node name is the fallback title.
        String fallbackTitle = target.name();
        // Both outcomes open a tab. A failed expression calculation only loses the expression, so
        // the tab falls back to the node name and is never reused.
        target.value().calculateEvaluationExpression()
                .onSuccess(expr -> openWith(session, target,
                        expr, fallbackTitle))
                .onError(t -> openWith(session, target,
                        null, fallbackTitle));
    }

    private static void openWith(XDebugSession session, Target target,
                                 @Nullable XExpression expr, String fallbackTitle) {
        // A blank expression counts as none, so it can neither title the tab nor match another tab
        // with a blank expression.
        String expression = expr != null && !expr.getExpression().isBlank()
                ? expr.getExpression() : null;
        String title = expression != null ? expression : fallbackTitle;
        // The callback may arrive off the event thread, and the controller creates UI content, so
        // the open is posted there.
        ApplicationManager.getApplication().invokeLater(() ->
                HexTabController.open(session, target.support(), target.value(),
                        target.typeText(), expression, title));
    }

    // -- target resolution -----------------------------------------------------

    static @Nullable XDebugSession session(@NotNull AnActionEvent e) {
        // Prefers the session in the event's data context. Without one, it falls back to the
        // project's current debug session; with no project, there is none.
        XDebugSession session = e.getData(XDebugSession.DATA_KEY);
        if (session != null) return session;
        Project project = e.getProject();
        return project == null ? null : XDebuggerManager.getInstance(project).getCurrentSession();
    }

    /**
     * Finds an array-shaped target in the data context: the selected value, its
     * presentation type text, and the first provider that describes it.
     */
    public static @Nullable Target findTarget(@NotNull DataContext dataContext) {
        XValue value = XDebuggerTreeActionBase.getSelectedValue(dataContext);
        if (value == null) return null;
        XValueNodeImpl node = XDebuggerTreeActionBase.getSelectedNode(dataContext);
        String typeText = null;
        if (node != null) {
            XValuePresentation p = node.getValuePresentation();
            // The presentation's type text may stay null; providers receive it either way.
            if (p != null) typeText = p.getType();
        }
        // The first provider returning a non-null shape wins, so the order of the extension list
        // decides between overlapping providers.
        for (ArraySupport support : ArraySupport.EP.getExtensionList()) {
            Shape shape = support.describe(value, typeText);
            if (shape != null) return new Target(value, node, support, shape, typeText);
        }
        return null;
    }
}
