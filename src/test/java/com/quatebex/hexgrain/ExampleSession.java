/*
 * Test helper: the start's own session on the example program, paused under JDI, driven as a user
 * drives the debugger window: opening a variable from its menu, resuming, choosing frames.
 */
package com.quatebex.hexgrain;

import com.intellij.debugger.engine.JavaDebugProcess;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.quatebex.hexgrain.ui.HexTabPanel;

import example.HexgrainExample;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.DebuggerWindow;
import standin.PluginLoader;

/** The example program under the debugger, at its first pause. */
public final class ExampleSession implements AutoCloseable {

    public final DebuggerWindow window;
    public final XDebugSessionImpl session;
    private final AtomicInteger pauses = new AtomicInteger();
    private final com.intellij.openapi.Disposable lifetime = Disposer.newDisposable();

    private ExampleSession(Callable<DebuggerWindow> start) throws Exception {
        window = start.call();
        Edt.run(() -> window.setVisible(true));
        session = (XDebugSessionImpl) XDebuggerManager.getInstance(() -> "test").getCurrentSession();
        session.addSessionListener(new XDebugSessionListener() {
            @Override
            public void sessionPaused() {
                pauses.incrementAndGet();
            }
        }, lifetime);
        waitFor(() -> session.isSuspended() && !window.variables().isEmpty(), "the first pause");
    }

    /** The Java example, paused. */
    public static ExampleSession java() throws Exception {
        return new ExampleSession(() -> HexgrainExample.open(false));
    }

    /** The Rider example, paused. */
    public static ExampleSession rider() throws Exception {
        return new ExampleSession(() -> HexgrainExample.open(true));
    }

    /** Another Java program from {@code classpath}, paused on entry to its methods named pause. */
    public static ExampleSession java(String classpath, String mainClass) throws Exception {
        return new ExampleSession(() -> {
            PluginLoader plugins = PluginLoader.load(PluginLoader.JAVA);
            XDebugSessionImpl session = new XDebugSessionImpl(() -> "test", mainClass);
            DebuggerWindow window = Edt.call(() -> new DebuggerWindow(session, plugins));
            JavaDebugProcess.launch(session, classpath, mainClass, mainClass, "pause");
            return window;
        });
    }

    /** The View as Hex Dump item of a variable's menu, or null when the menu lacks it. */
    public AnAction viewAsHexDump(String variable) throws Exception {
        XValueNodeImpl node = Edt.call(() -> window.variable(variable));
        return window.menuFor(node).stream()
                .filter(a -> "View as Hex Dump".equals(a.getTemplatePresentation().getText()))
                .findFirst().orElse(null);
    }

    /** Chooses View as Hex Dump on {@code variable} and returns its tab's panel, once it has read. */
    public HexTabPanel open(String variable) throws Exception {
        AnAction action = viewAsHexDump(variable);
        int before = session.getUI().getContents().length;
        // Opening an open tab again reads it again: wait for that read, not the earlier one.
        Content open = tab("Hex: " + variable);
        Object earlier = open != null ? ((HexTabPanel) open.getComponent()).resolution() : null;
        Edt.run(() -> window.perform(action, window.variable(variable)));
        // The tab is titled by the variable's expression, which for a watch is not its name.
        waitFor(() -> tab("Hex: " + variable) != null || session.getUI().getContents().length > before,
                "the tab of " + variable);
        Content c = tab("Hex: " + variable);
        HexTabPanel panel = (HexTabPanel) (c != null ? c : session.getUI().getContents()[before]).getComponent();
        waitFor(() -> panel.resolution() != earlier || earlier == null && !panel.messageText().isEmpty(),
                variable + " read");
        settle(panel);
        return panel;
    }

    /** The open tab titled {@code title}, or null. */
    public Content tab(String title) {
        for (Content c : session.getUI().getContents()) {
            if (c.getDisplayName().equals(title)) {
                return c;
            }
        }
        return null;
    }

    /** Presses Resume and waits for the next pause. */
    public void resume() throws Exception {
        int before = pauses.get();
        Edt.run(session::resume);
        waitFor(() -> pauses.get() > before, "the next pause");
        Edt.flush();
    }

    /** Waits for the tab's pending row reads and the event thread. */
    public static void settle(HexTabPanel panel) throws Exception {
        Thread.sleep(100);
        Edt.flush();
        panel.waitForReads(20_000);
        Edt.flush();
    }

    /** Waits up to 20 seconds for {@code condition}. */
    public static void waitFor(BooleanSupplier condition, String what) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        Disposer.dispose(lifetime);
        Edt.run(window::close);
    }
}
