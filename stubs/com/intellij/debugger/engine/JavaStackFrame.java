/*
 * Stand-in for the IntelliJ Platform's JavaStackFrame: a frame of the paused Java thread. Its
 * variables are this and the locals in scope, each a JavaValue named as the code names it; in a
 * class without local variable names, this and the fields of the frame's class. Its evaluator
 * evaluates through JDI.
 */
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.jdi.LocalVariableProxyImpl;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Field;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Java frame. */
public final class JavaStackFrame extends XStackFrame {

    private final StackFrameProxyImpl proxy;
    private final DebugProcessImpl process;

    /**
     * Each read goes through the proxy, so the frame's index, not a fixed JDI frame, decides what
     * later reads see.
     */
    JavaStackFrame(@NotNull StackFrameProxyImpl proxy, @NotNull DebugProcessImpl process) {
        this.proxy = proxy;
        this.process = process;
    }

    public @NotNull StackFrameProxyImpl getStackFrameProxy() {
        return proxy;
    }

    @Override
    public @NotNull XDebuggerEvaluator getEvaluator() {
        return new JavaDebuggerEvaluator(process, proxy);
    }

    @Override
    public @Nullable XSourcePosition getSourcePosition() {
        try {
            Location location = proxy.location();
            String file = location.sourceName();
            VirtualFile vf = new VirtualFile() {
                @Override
                public @NotNull String getName() {
                    return file;
                }
            };
            // In this stub the position has only a file with the frame's source name and no line,
            // unlike the platform's frame, whose position also gives the line.
            return () -> vf;
        } catch (EvaluateException | AbsentInformationException e) {
            return null;
        }
    }

    @Override
    public void computeChildren(@NotNull XCompositeNode node) {
        XValueChildrenList children = new XValueChildrenList();
        EvaluationContextImpl context = new EvaluationContextImpl(process);
        try {
            ObjectReference self = proxy.thisObject();
            if (self != null) {
                children.add("this", new JavaValue(new ValueDescriptorImpl(self,
                        self.referenceType().name()), context, "this"));
            }
            for (LocalVariableProxyImpl v : proxy.visibleVariables()) {
                children.add(v.name(), new JavaValue(new ValueDescriptorImpl(proxy.getValue(v),
                        v.typeName()), context, v.name()));
            }
        } catch (EvaluateException e) {
            // Without local variable names, the fields of the frame's class are listed by name.
            fields(children, context);
        }
        node.addChildren(children, true);
    }

    private void fields(XValueChildrenList children, EvaluationContextImpl context) {
        try {
            ObjectReference self = proxy.thisObject();
            ReferenceType type = proxy.location().declaringType();
            for (Field f : type.visibleFields()) {
                if (f.isStatic() || self != null) {
                    children.add(f.name(), new JavaValue(new ValueDescriptorImpl(
                            f.isStatic() ? type.getValue(f) : self.getValue(f), f.typeName()), context, f.name()));
                }
            }
        } catch (EvaluateException e) {
            // The frame is gone: nothing more to list.
        }
    }

    @Override
    public String toString() {
        try {
            Location l = proxy.location();
            String type = l.declaringType().name();
            return l.method().name() + ":" + l.lineNumber() + ", " + type.substring(type.lastIndexOf('.') + 1);
        } catch (EvaluateException e) {
            return "frame " + proxy.getFrameIndex();
        }
    }
}
