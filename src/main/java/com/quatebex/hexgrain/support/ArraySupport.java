/*
 * Declares the extension point through which plug-ins classify debugger values as array-like and
 * fetch their bytes. A caller first asks each registered support to describe a value, and a
 * support that returns a non-null Shape covers that value. The caller then calls resolve, or
 * refresh for a new stack frame. Both methods report only through the callback, so a result may
 * arrive after the call returns.
 */
package com.quatebex.hexgrain.support;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-value support for arrays and array wrappers, contributed through the
 * {@link #EP} extension point. {@link #describe} classifies a value;
 * {@link #resolve} produces the bytes. Results are delivered through callbacks.
 */
public interface ArraySupport {

    /**
     * Implementations are looked up under this identifier, which must match the name the extension
     * point is registered with.
     */
    ExtensionPointName<ArraySupport> EP =
            ExtensionPointName.create("com.quatebex.hexgrain.arraySupport");

    /**
     * Classifies a node, or returns null when this support does not cover the
     * value.
     */
    @Nullable Shape describe(@NotNull XValue value, @Nullable String type);

    /**
     * Produces bytes for the given value and reports the outcome to {@code callback}.
     */
    void resolve(@NotNull XDebugSession session, @NotNull XValue value,
                 @Nullable String source, @Nullable String expression, boolean full,
                 @NotNull Consumer<Resolution> callback);

    /**
     * Re-resolves an already-resolved array against the given {@code frame}.
     */
    void refresh(@NotNull XDebugSession session, @NotNull XStackFrame frame,
                 @Nullable String source, @NotNull Resolution previous, boolean full,
                 @NotNull Consumer<Resolution> callback);
}
