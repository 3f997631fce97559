/*
 * Stand-in for the IntelliJ Platform's StackFrameProxyImpl: a frame of a paused thread by its
 * index. Each read takes the JDI frame afresh, since JDI frames go stale when the thread runs; a
 * class without local variable names gives an EvaluateException caused by
 * AbsentInformationException.
 */
package com.intellij.debugger.jdi;

import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A frame of a paused thread. */
public final class StackFrameProxyImpl {

    private final ThreadReferenceProxyImpl thread;
    private final int index;

    public StackFrameProxyImpl(@NotNull ThreadReferenceProxyImpl thread, int index) {
        this.thread = thread;
        this.index = index;
    }

    /** The JDI frame, read now. */
    public @NotNull StackFrame getStackFrame() throws EvaluateException {
        try {
            return thread.getThreadReference().frame(index);
        } catch (IncompatibleThreadStateException | IndexOutOfBoundsException e) {
            throw new EvaluateException("The thread is not paused at this frame", e);
        }
    }

    public @NotNull ThreadReferenceProxyImpl threadProxy() {
        return thread;
    }

    /** 0 for the top frame. */
    public int getFrameIndex() {
        return index;
    }

    public @NotNull Location location() throws EvaluateException {
        try {
            return getStackFrame().location();
        } catch (InvalidStackFrameException e) {
            throw new EvaluateException("The frame is no longer valid", e);
        }
    }

    /** {@code this}, or null in a static method. */
    public @Nullable ObjectReference thisObject() throws EvaluateException {
        try {
            return getStackFrame().thisObject();
        } catch (InvalidStackFrameException e) {
            throw new EvaluateException("The frame is no longer valid", e);
        }
    }

    /** The local variables in scope at the frame's line. */
    public @NotNull List<LocalVariableProxyImpl> visibleVariables() throws EvaluateException {
        try {
            List<LocalVariableProxyImpl> out = new ArrayList<>();
            for (LocalVariable v : getStackFrame().visibleVariables()) {
                out.add(new LocalVariableProxyImpl(v));
            }
            return out;
        } catch (AbsentInformationException e) {
            throw new EvaluateException("The class has no local variable information", e);
        } catch (InvalidStackFrameException e) {
            throw new EvaluateException("The frame is no longer valid", e);
        }
    }

    /** The local variable in scope named {@code name}, or null. */
    public @Nullable LocalVariableProxyImpl visibleVariableByName(@NotNull String name) throws EvaluateException {
        for (LocalVariableProxyImpl v : visibleVariables()) {
            if (v.name().equals(name)) {
                return v;
            }
        }
        return null;
    }

    public @Nullable Value getValue(@NotNull LocalVariableProxyImpl variable) throws EvaluateException {
        try {
            return getStackFrame().getValue(variable.getVariable());
        } catch (InvalidStackFrameException | IllegalArgumentException e) {
            throw new EvaluateException("The variable cannot be read here", e);
        }
    }
}
