/*
 * Test helpers for Swing: run code on the event thread and wait for it, let posted work finish,
 * and find a component of a type inside a panel.
 */
package com.quatebex.hexgrain;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/** Event-thread helpers for tests. */
public final class Edt {

    private Edt() {
    }

    /** Runs {@code call} on the event thread and returns its result. */
    public static <T> T call(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Runs {@code run} on the event thread and waits. */
    public static void run(Runnable run) throws Exception {
        SwingUtilities.invokeAndWait(run);
    }

    /** Lets everything posted to the event thread so far run. */
    public static void flush() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Every component of {@code type} inside {@code root}, in layout order. */
    public static <T> List<T> all(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                out.add(type.cast(c));
            }
            if (c instanceof Container child) {
                out.addAll(all(child, type));
            }
        }
        return out;
    }
}
