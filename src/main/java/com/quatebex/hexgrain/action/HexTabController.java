/*
 * Keeps one hex-dump tab in sync with a debug session. Every refresh, whether from a pause, a
 * frame change, a capacity toggle or the first open, takes the next number from a shared counter.
 * Results come back asynchronously through ArraySupport and go through deliver, which applies them
 * on the event thread only if no newer request has started since. The last readable result is kept
 * and handed back to the provider as the previous state on the next refresh. Disposal only raises
 * a flag; listeners registered with this controller as parent are removed by the Disposer.
 */
package com.quatebex.hexgrain.action;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.quatebex.hexgrain.support.ArraySupport;
import com.quatebex.hexgrain.support.Resolution;
import com.quatebex.hexgrain.ui.HexTabPanel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns one hex-dump tab and drives it from the debugger lifecycle.
 *
 * <p>Refreshes are <b>sequenced</b>: every request takes a number, and only the
 * newest one is applied on delivery. Every panel touch is an {@code invokeLater}.
 *
 * <p>One tab per expression: opening the same expression again focuses the
 * existing tab instead of stacking duplicates.
 */
public final class HexTabController implements Disposable {

    /**
     * Stored on the tab's Content so open can find the controller behind an existing tab and reuse
     * it.
     */
    static final Key<HexTabController> KEY = Key.create("hexgrain.controller");

    private final XDebugSession session;
    private final ArraySupport support;
    /** null when the tab was opened from a tree node without an expression. */
    private final @Nullable String expression;

    private final HexTabPanel panel;
    /**
     * Number of the newest request. A result is applied only if it carries this exact number when
     * it reaches the event thread.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    /**
     * Remembers that a new pause happened even if that pause's own result is dropped or
     * unreadable. The first readable result delivered after it consumes the flag, so the panel
     * still treats it as a fresh pause.
     */
    private final AtomicBoolean pendingPause = new AtomicBoolean();
    /**
     * Set only from readable results, so an unreadable refresh never erases the previous state
     * handed to the next refresh.
     */
    private volatile @Nullable Resolution last;
    /**
     * Changed by the panel's capacity toggle and passed to every later refresh.
     */
    private volatile boolean wholeCapacity;
    private @Nullable Content content;
    /**
     * Checked before applying a result and before retrying, so nothing reaches a panel whose tab
     * has closed.
     */
    private volatile boolean disposed;
    private static final int RETRIES = 3;

    private HexTabController(@NotNull XDebugSession session, @NotNull ArraySupport support,
                             @Nullable String expression, @NotNull String title) {
        this.session = session;
        this.support = support;
        this.expression = expression;
        this.panel = new HexTabPanel(session.getProject(), title, this);
        this.panel.setCapacityListener(whole -> {
            wholeCapacity = whole;
            refresh(false);
        });

        // This controller is the parent disposable, so the listener is removed when the controller
        // is disposed. A pause marks the refresh as a new pause; a frame change does not. Resume
        // and stop take a number too, so a refresh still in flight is dropped.
        session.addSessionListener(new XDebugSessionListener() {
            @Override
            public void sessionPaused() {
                refresh(true);
            }

            @Override
            public void stackFrameChanged() {
                refresh(false);
            }

            @Override
            public void sessionResumed() {
                sequence.incrementAndGet();
                edt(panel::programRunning);
            }

            @Override
            public void sessionStopped() {
                sequence.incrementAndGet();
                edt(panel::sessionEnded);
            }
        }, this);
    }

    /**
     * Opens a panel for {@code value}, focusing an existing tab when the same
     * expression is already open.
     */
    public static @NotNull HexTabController open(@NotNull XDebugSession session,
                                                 @NotNull ArraySupport support,
                                                 @NotNull XValue value,
                                                 @Nullable String typeName,
                                                 @Nullable String expression,
                                                 @NotNull String title) {
        RunnerLayoutUi ui = session.getUI();
        // A tab is reused only when both expressions are non-null and equal and the controller is
        // still live. A value opened without an expression always gets a new tab.
        if (ui != null) {
            for (Content existing : ui.getContents()) {
                HexTabController controller = existing.getUserData(KEY);
                if (controller != null && expression != null
                        && expression.equals(controller.expression) && !controller.disposed) {
                    ui.selectAndFocus(existing, true, true);
                    controller.refresh(false);
                    return controller;
                }
            }
        }

        HexTabController controller = new HexTabController(session, support, expression, title);
        if (ui != null) {
            // The identity hash keeps each controller's content id distinct, even for tabs with
            // the same title.
            Content content = ui.createContent(
                    "Hexgrain." + System.identityHashCode(controller), controller.panel,
                    "Hex: " + title, AllIcons.Debugger.Db_array, controller.panel.view());
            content.setCloseable(true);
            content.putUserData(KEY, controller);
            controller.content = content;
            ui.addContent(content, 0, PlaceInGrid.center, false);
            // Dispose the controller when its tab closes.
            ui.addListener(new ContentManagerListener() {
                @Override
                public void contentRemoved(@NotNull ContentManagerEvent event) {
                    if (event.getContent() == content) Disposer.dispose(controller);
                }
            }, controller);
            ui.selectAndFocus(content, true, true);
        } else {
            // No debugger runtime UI: dispose with the console view, or with the
            // application when there is none.
            Disposer.register(session.getConsoleView() != null
                    ? session.getConsoleView()
                    : ApplicationManager.getApplication(), controller);
        }

        // The first resolve takes a number like any refresh. If a pause or frame change starts a
        // refresh before it answers, that newer refresh supersedes it. It is delivered as a new
        // pause.
        int seq = controller.sequence.incrementAndGet();
        support.resolve(session, value, typeName, expression, false,
                r -> controller.deliver(seq, r, true));
        return controller;
    }

    // -- refresh ---------------------------------------------------------------

    private void refresh(boolean newPause) {
        refresh(newPause, 0);
    }

    private void refresh(boolean newPause, int attempt) {
        // Example: a pause starts request 5 and a frame change starts request 6 before 5 answers.
        // Request 5 is then dropped. When 6 returns a readable result, pendingPause is still true,
        // so the panel is told it is a new pause.
        if (newPause) pendingPause.set(true);
        int seq = sequence.incrementAndGet();
        @Nullable XStackFrame frame = session.getCurrentStackFrame();
        Resolution previous = last;
        // With no previous result and no expression, the provider has nothing to read again. Both
        // cases, like a missing frame, are delivered as unavailable under this request's own
        // number.
        if (frame == null || (previous == null && expression == null)) {
            deliver(seq, Resolution.unavailable(frame == null
                    ? "no frame is selected" : "it cannot be read again"), newPause);
            return;
        }
        support.refresh(session, frame, expression,
                previous != null ? previous : Resolution.unavailable(""), wholeCapacity, r -> {
                    // Transient failures are retried a few times, briefly, while this
                    // request is still the newest and the session is suspended.
                    if (r.transientFailure() && attempt < RETRIES && !disposed && seq == sequence.get()
                            && session.isSuspended()) {
                        // A retry calls refresh again, which takes a new number. RETRIES of 3
                        // allows up to four attempts in total, 250 ms apart.
                        AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
                            // Checked again after the delay, because the tab may have closed, a
                            // newer request may have started, or the program may have resumed
                            // meanwhile.
                            if (!disposed && seq == sequence.get() && session.isSuspended()) {
                                refresh(newPause, attempt + 1);
                            }
                        }, 250, TimeUnit.MILLISECONDS);
                        return;
                    }
                    deliver(seq, r, newPause);
                });
    }

    private void deliver(int seq, @NotNull Resolution r, boolean newPause) {
        edt(() -> {
            if (seq != sequence.get() || disposed) return; // superseded: stay silent
            boolean pause = newPause;
            // Unavailable results are still shown, but they leave last and pendingPause untouched.
            if (r.available()) {
                last = r;
                pause |= pendingPause.getAndSet(false);
            }
            panel.applyResolution(r, pause);
        });
    }

    private static void edt(@NotNull Runnable r) {
        // Any modality lets panel updates run even while a modal dialog is open.
        ApplicationManager.getApplication().invokeLater(r, ModalityState.any());
    }

    // -- access ----------------------------------------------------------------

    public @NotNull HexTabPanel panel() {
        return panel;
    }

    public @Nullable Content content() {
        return content;
    }

    public @Nullable String expression() {
        return expression;
    }

    @Override
    public void dispose() {
        // Only a flag; pending callbacks and scheduled retries test it and drop their work.
        disposed = true;
    }
}
