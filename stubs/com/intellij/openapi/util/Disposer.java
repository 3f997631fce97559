/*
 * Stand-in for the IntelliJ Platform's Disposer: the parent-to-children tree of Disposables.
 * Disposing a parent disposes its children first, newest first, and each Disposable only once.
 */
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

/** The tree of Disposables. */
public final class Disposer {

    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> PARENTS = new IdentityHashMap<>();
    private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new WeakHashMap<>());

    private Disposer() {
    }

    /** A new Disposable that does nothing itself, to hang children on. */
    public static @NotNull Disposable newDisposable() {
        // An anonymous class, not a lambda: a lambda without captures would be one shared object.
        return new Disposable() {
            @Override
            public void dispose() {
            }
        };
    }

    /** Makes {@code child} go when {@code parent} goes; a disposed parent takes it at once. */
    public static void register(@NotNull Disposable parent, @NotNull Disposable child) {
        boolean parentGone;
        synchronized (Disposer.class) {
            parentGone = DISPOSED.contains(parent);
            if (!parentGone) {
                CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
                PARENTS.put(child, parent);
            }
        }
        if (parentGone) {
            dispose(child);
        }
    }

    /** Disposes the children of {@code d}, newest first, then {@code d} itself, once. */
    public static void dispose(@NotNull Disposable d) {
        List<Disposable> children;
        synchronized (Disposer.class) {
            if (!DISPOSED.add(d)) {
                return;
            }
            children = CHILDREN.remove(d);
            Disposable parent = PARENTS.remove(d);
            if (parent != null && CHILDREN.containsKey(parent)) {
                CHILDREN.get(parent).remove(d);
            }
        }
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                dispose(children.get(i));
            }
        }
        d.dispose();
    }

    /** Whether {@code d} has been disposed. */
    public static synchronized boolean isDisposed(@NotNull Disposable d) {
        return DISPOSED.contains(d);
    }
}
