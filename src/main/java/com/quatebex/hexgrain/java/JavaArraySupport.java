/*
 * Recognises one-dimensional primitive arrays and byte buffers among debugger values and turns
 * them into resolutions whose element sources read from the paused VM. describe and
 * shapeOfTypeName classify a value by its runtime type or by its declared type name. resolve and
 * refresh do their JDI work in tasks on the debug process through JdiReads and report every
 * outcome through the callback. refresh follows the expression as a path through the frame,
 * evaluates it only for a plain expression in a Java frame without local variable names, and
 * otherwise rereads the object saved in the previous resolution's Handle. decide compares a new
 * object with that handle to add notes, and resolveObject builds a JdiArraySource for arrays and
 * heap buffers and an EvalBufferSource for direct buffers.
 */
package com.quatebex.hexgrain.java;

import com.intellij.debugger.engine.DebugProcess;
import com.intellij.debugger.engine.DebugProcessImpl;
import com.intellij.debugger.engine.JavaDebugProcess;
import com.intellij.debugger.engine.JavaStackFrame;
import com.intellij.debugger.engine.JavaValue;
import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.engine.SuspendManagerImpl;
import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.ReadException;
import com.quatebex.hexgrain.debug.Evaluation;
import com.quatebex.hexgrain.support.ArraySupport;
import com.quatebex.hexgrain.support.Resolution;
import com.quatebex.hexgrain.support.Shape;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;
import com.sun.jdi.Value;

import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Java adapter for {@link ArraySupport}: primitive arrays and {@code java.nio.ByteBuffer}
 * resolved to JDI references.
 *
 * <p>A heap buffer is read through its backing {@code byte[]}; a direct buffer, which has
 * no {@code hb}, is read through a copy evaluated in the frame. JDI reading runs on the
 * debug process's thread, and failures are reported as a reason in the resolution.
 */
public final class JavaArraySupport implements ArraySupport {

    /**
     * Type name given to every buffer shape made from a declared name, whichever buffer class was
     * declared.
     */
    private static final String BYTE_BUFFER = "java.nio.ByteBuffer";

    /**
     * Compared exactly against a declared type name, or against each class in a runtime type's
     * superclass chain.
     */
    private static final Set<String> BUFFER_CLASSES = Set.of(
            "java.nio.ByteBuffer",
            "java.nio.HeapByteBuffer", "java.nio.HeapByteBufferR",
            "java.nio.DirectByteBuffer", "java.nio.DirectByteBufferR",
            "java.nio.MappedByteBuffer");

    /**
     * Returns null for non-JVM values and for any type that is neither a one-dimensional primitive
     * array nor a byte buffer.
     */
    @Override
    public @Nullable Shape describe(@NotNull XValue value, @Nullable String typeText) {
        // A value that is not there yet gets its shape from the declared type name.
        if (!(value instanceof JavaValue jv)) {
            return null;
        }
        ValueDescriptorImpl d = jv.getDescriptor();
        Value v = d.getValue();
        if (v == null) {
            // Passing true marks the shape as belonging to a null value.
            return shapeOfTypeName(d.getDeclaredType(), true);
        }
        try {
            return shapeOf(v.type());
        } catch (ObjectCollectedException e) {
            // The object was collected, so its type can no longer be read, and it is treated like
            // an unsupported type.
            return null;
        }
    }

    /** Shape from a declared Java type name, for values not yet evaluated. */
    static @Nullable Shape shapeOfTypeName(@Nullable String typeName, boolean isNull) {
        if (typeName == null) {
            return null;
        }
        String t = typeName.trim();
        // Only one-dimensional arrays pass, because the first '[' must sit two characters from the
        // end. "byte[]" yields the element name "byte", while "byte[][]" is rejected because its
        // first '[' is at index 4, not 6. The element name must then be a Java primitive.
        if (t.endsWith("[]") && t.indexOf('[') == t.length() - 2) {
            var e = ElementType.javaPrimitive(t.substring(0, t.length() - 2));
            return e == null ? null : new Shape(Shape.Kind.ARRAY, e, t, isNull);
        }
        // The unqualified simple name is accepted as well. Every match is reported under the
        // single BYTE_BUFFER name.
        if (BUFFER_CLASSES.contains(t) || t.equals("ByteBuffer")) {
            return new Shape(Shape.Kind.BYTE_BUFFER, ElementType.JAVA_BYTE, BYTE_BUFFER, isNull);
        }
        return null;
    }

    private static @Nullable Shape shapeOf(@NotNull Type type) {
        // Arrays of objects or of arrays give null, because their component name is not a
        // primitive.
        if (type instanceof ArrayType at) {
            var e = ElementType.javaPrimitive(at.componentTypeName());
            return e == null ? null : new Shape(Shape.Kind.ARRAY, e,
                    at.componentTypeName() + "[]", false);
        }
        // Unlike the declared-name path, this keeps the runtime class name, such as
        // java.nio.DirectByteBuffer.
        if (type instanceof ClassType ct && isByteBuffer(ct)) {
            return new Shape(Shape.Kind.BYTE_BUFFER, ElementType.JAVA_BYTE, ct.name(), false);
        }
        return null;
    }

    /**
     * Climbs from the class through its superclasses and answers true at the first listed buffer
     * class. The walk ends with false at the first java.lang class or at the top of the chain.
     */
    private static boolean isByteBuffer(ClassType ct) {
        for (ClassType c = ct; c != null; c = c.superclass()) {
            if (BUFFER_CLASSES.contains(c.name())) {
                return true;
            }
            if (c.name().startsWith("java.lang.")) {
                return false;
            }
        }
        return false;
    }

    /**
     * Non-JVM values and primitives resolve at once. A null reference gets a null shape only when
     * its declared type is supported. Any other object is resolved in a task on the debug process,
     * and a failure of that task reaches done as an unavailable resolution carrying the failure's
     * message.
     */
    @Override
    public void resolve(@NotNull XDebugSession session, @NotNull XValue value,
                        @Nullable String typeText, @Nullable String expression,
                        boolean wholeCapacity, @NotNull Consumer<Resolution> done) {
        if (!(value instanceof JavaValue jv)) {
            done.accept(Resolution.unavailable("Not a JVM value"));
            return;
        }
        DebugProcess process = jv.getEvaluationContext().getDebugProcess();
        Value v = jv.getDescriptor().getValue();
        Shape declared = describe(value, typeText);
        if (v == null) {
            done.accept(declared != null ? Resolution.ofNull(declared)
                    : Resolution.unavailable("Not an array"));
            return;
        }
        if (!(v instanceof ObjectReference obj)) {
            done.accept(Resolution.unavailable("Not an array"));
            return;
        }
        JdiReads.submit(process, () -> {
            // The selected frame's key and label are stored in the handle so later refreshes can
            // tell whether they run in the frame the tab was opened in. Both stay null when the
            // selected frame is not a Java frame.
            JdiPath.FrameInfo here = currentFrame(session);
            return resolveObject(session, process, obj, expression, wholeCapacity,
                    here != null ? here.key() : null, here != null ? here.label() : null);
        }).whenComplete((r, t) -> done.accept(r != null ? r
                : Resolution.unavailable(reason(t))));
    }

    /**
     * Produces the resolution for a new pause. Here task failures become failed resolutions, where
     * resolve makes them unavailable ones.
     */
    @Override
    public void refresh(@NotNull XDebugSession session, @NotNull XStackFrame frame,
                        @Nullable String expression, @NotNull Resolution previous,
                        boolean wholeCapacity, @NotNull Consumer<Resolution> done) {
        // h is null when the previous resolution carries no Handle of this class.
        Handle h = previous.handle() instanceof Handle hh ? hh : null;
        // The process saved in the handle is preferred. Otherwise the session's Java debug process
        // is used, which is null for a non-Java session.
        DebugProcess process = h != null ? h.process() : processOf(session);
        if (process == null || !(frame instanceof JavaStackFrame jf)) {
            done.accept(Resolution.unavailable("The value cannot be read again at this pause"));
            return;
        }
        if (expression == null) {
            // Without an expression, read the object of the last resolution again.
            if (h == null) {
                done.accept(Resolution.unavailable("The value cannot be read again at this pause"));
                return;
            }
            // Rereading without an expression keeps the handle's frame key and label, so the tab
            // stays tied to the frame it was opened in.
            JdiReads.submit(process, () -> resolveObject(session, process, h.object(),
                    null, wholeCapacity, h.frameKey(), h.frameLabel()))
                    .whenComplete((r, t) -> done.accept(r != null ? r
                            : Resolution.failed(reason(t))));
            return;
        }
        // Walk the expression as a path on the debug process; evaluation is only needed
        // when that is not possible.
        JdiReads.submit(process, () -> {
            StackFrameProxyImpl proxy = jf.getStackFrameProxy();
            JdiPath.FrameInfo here = JdiPath.FrameInfo.of(proxy);
            // Outcomes not answered below fall through to the saved object: NoDebugInfo in a
            // Kotlin frame or for a non-plain expression, and any other outcome such as NotAPath.
            JdiPath.Outcome outcome = JdiPath.read(proxy, expression);
            if (outcome instanceof JdiPath.Found found) {
                return decide(session, process, found.value(), here, h, expression,
                        previous, wholeCapacity);
            }
            if (outcome instanceof JdiPath.NotHere notHere) {
                // A real answer about this pause: no stale bytes for a variable that
                // isn't in scope.
                return Resolution.unavailable(notHere.reason());
            }
            if (outcome instanceof JdiPath.Failed failed) {
                return Resolution.failed(failed.reason());
            }
            // A Java frame without local variable names: a plain expression is
            // evaluated instead.
            if (outcome instanceof JdiPath.NoDebugInfo && !isKotlinFrame(frame)
                    && Evaluation.isPlain(expression)) {
                // Null tells the completion handler to start an evaluation. That evaluation is
                // asynchronous, so it runs outside this task instead of being awaited in it.
                return null; // evaluated below
            }
            if (h == null) {
                return Resolution.unavailable("The value cannot be read again at this pause");
            }
            // The expression cannot be followed: keep showing the object opened before.
            Resolution r = resolveObject(session, process, h.object(), expression,
                    wholeCapacity, h.frameKey(), h.frameLabel());
            // Only an available resolution gets the note; an unavailable one is passed on
            // unchanged.
            return r.available()
                    ? r.withNote(followsNote(expression, reasonOf(outcome)), false) : r;
        }).whenComplete((r, t) -> {
            // A thrown failure takes precedence. Only a null result with no failure starts the
            // evaluation path.
            if (t != null) {
                done.accept(Resolution.failed(reason(t)));
            } else if (r != null) {
                done.accept(r);
            } else {
                evaluateAndDecide(session, process, jf, expression, h, previous, wholeCapacity, done);
            }
        });
    }

    /**
     * Note for a tab that keeps showing the array it opened because its expression
     * cannot be read again at each pause.
     */
    static String followsNote(String expression, String reason) {
        String name = "'" + expression.trim() + "'";
        // When the reason repeats the quoted expression, that prefix is swapped for "the
        // expression". For example, with expression " a.b " and reason "'a.b' has a call", the
        // text becomes "the expression has a call"; any other reason is used unchanged.
        String why = reason.startsWith(name + " ") ? "the expression"
                + reason.substring(name.length()) : reason;
        return "This tab is not read again at each pause (" + why
                + "), so it keeps the array it showed when it was opened.";
    }

    /**
     * Only NotAPath carries its own reason. Every other outcome that reaches this point gets the
     * fixed text about missing local variable names.
     */
    private static String reasonOf(JdiPath.Outcome outcome) {
        if (outcome instanceof JdiPath.NotAPath n) {
            return n.reason();
        }
        return "the class has no local variable names";
    }

    /**
     * Evaluates the expression with the IDE evaluator in the frame, then passes the value to
     * decide in a task on the debug process. An evaluator error, a thrown failure, or a non-JVM
     * result each become a resolution without rereading the handle.
     */
    private void evaluateAndDecide(XDebugSession session, DebugProcess process,
                                   JavaStackFrame frame, String expression, @Nullable Handle h,
                                   Resolution previous, boolean wholeCapacity,
                                   Consumer<Resolution> done) {
        // Evaluated as an expression, unlike the code fragment used to copy direct buffers.
        Evaluation.evaluate(frame, expression, EvaluationMode.EXPRESSION)
                .whenComplete((r, t) -> {
                    if (t != null) {
                        done.accept(Resolution.failed(reason(t)));
                    } else if (r.error() != null) {
                        done.accept(Resolution.failed(r.error()));
                    } else if (r.value() instanceof JavaValue jv) {
                        JdiReads.submit(process, () -> decide(session, process,
                                jv.getDescriptor().getValue(),
                                JdiPath.FrameInfo.of(frame.getStackFrameProxy()),
                                h, expression, previous, wholeCapacity))
                                .whenComplete((res, t2) -> done.accept(res != null ? res
                                        : Resolution.failed(reason(t2))));
                    } else {
                        done.accept(Resolution.unavailable("Not a JVM value"));
                    }
                });
    }

    /**
     * Turns a freshly read value into a resolution, with a note when it is a different
     * array than the one the tab showed.
     */
    private static Resolution decide(XDebugSession session, DebugProcess process,
                                     @Nullable Value v, JdiPath.FrameInfo here,
                                     @Nullable Handle h, String expression,
                                     Resolution previous, boolean wholeCapacity) throws ReadException {
        String name = "'" + expression.trim() + "'";
        // A null value keeps the previous shape but marks it null, so the tab still knows its
        // element type. With no previous shape the result is unavailable.
        if (v == null) {
            Shape s = previous.shape();
            return s != null ? Resolution.ofNull(new Shape(s.kind(), s.type(), s.typeName(), true))
                    : Resolution.unavailable(name + " is null");
        }
        if (!(v instanceof ObjectReference obj)) {
            return Resolution.unavailable("Not an array");
        }
        // For the same object, or when nothing was opened before, the handle's frame is kept if it
        // has one; otherwise the current frame is recorded.
        if (h == null || obj.equals(h.object())) {
            return h != null && h.frameKey() != null
                    ? resolveObject(session, process, obj, expression, wholeCapacity,
                    h.frameKey(), h.frameLabel())
                    : resolveObject(session, process, obj, expression, wholeCapacity,
                    here.key(), here.label());
        }
        // A different array in another frame leaves the tab on the old object. For example, a tab
        // opened on 'buf' in frame A, now paused in frame B where 'buf' is another array, keeps
        // showing A's array with this note.
        if (h.frameKey() != null && !h.frameKey().equals(here.key())) {
            // The tab was opened in another frame: keep showing the array from there.
            Resolution r = resolveObject(session, process, h.object(), expression,
                    wholeCapacity, h.frameKey(), h.frameLabel());
            // A direct buffer is copied through the expression in this frame, where it names the
            // other buffer, so that one is shown as a replaced array below.
            if (!(r.source() instanceof EvalBufferSource)) {
                return r.available()
                        ? r.withNote(name + " in " + here.label()
                        + " is a different array. This tab keeps showing the one you "
                        + "opened in " + h.frameLabel() + ", read at this pause.", false) : r;
            }
        }
        // A different object in the same frame, or a direct buffer named here, replaces the old
        // one, and the note says no bytes are compared.
        Resolution r = resolveObject(session, process, obj, expression, wholeCapacity,
                here.key(), here.label());
        // A replaced array is not compared with the previous one.
        return r.available()
                ? r.withNote(name + " now refers to a different array than at the "
                + "last pause, so no bytes are marked as changed.", true) : r;
    }

    private static @Nullable DebugProcess processOf(XDebugSession session) {
        return session.getDebugProcess() instanceof JavaDebugProcess jdp
                ? jdp.getDebuggerSession().getProcess() : null;
    }

    /**
     * A frame counts as Kotlin only when its source file ends in ".kt"; a frame without a source
     * position counts as Java.
     */
    static boolean isKotlinFrame(@NotNull XStackFrame frame) {
        XSourcePosition position = frame.getSourcePosition();

        return position != null && position.getFile().getName().endsWith(".kt");
    }

    /**
     * The object a resolution was made of, with its debug process and the frame it was
     * read at.
     */
    record Handle(@NotNull DebugProcess process, @NotNull ObjectReference object,
                  @Nullable String frameKey, @Nullable String frameLabel) {
    }

    /**
     * Builds the element source for obj. Every call in this class comes from a task submitted
     * through JdiReads. It throws ReadException when a buffer field is missing or is not an int.
     */
    private static Resolution resolveObject(XDebugSession session, DebugProcess process,
                                            ObjectReference obj, @Nullable String expression,
                                            boolean wholeCapacity,
                                            @Nullable String frameKey,
                                            @Nullable String frameLabel) throws ReadException {
        try {
            Shape shape = shapeOf(obj.type());
            if (shape == null) {
                return Resolution.unavailable("Not a supported array: " + obj.type().name());
            }
            // Built before branching so every resolution made here carries the same object and
            // frame.
            Handle handle = new Handle(process, obj, frameKey, frameLabel);
            // The pause these reads belong to; reads fail once it has resumed.
            SuspendContextImpl pause = process instanceof DebugProcessImpl impl
                    && impl.getSuspendManager() instanceof SuspendManagerImpl sm
                    ? sm.getPausedContext() : null;

            // An array is exposed whole from index 0. The pause makes its reads fail once the
            // program resumes.
            if (obj instanceof ArrayReference array) {
                int length = array.length();
                return Resolution.of(shape, new JdiArraySource(process, array, shape.type(),
                        0, length, pause), 0, length, handle);
            }

            // ByteBuffer: position, limit and capacity are read from its fields.
            ReferenceType rt = obj.referenceType();
            int position = intField(obj, rt, "position");
            int limit = intField(obj, rt, "limit");
            int capacity = intField(obj, rt, "capacity");
            // For example, with position 4, limit 10 and capacity 16, the default shows 6 bytes
            // from index 4, and wholeCapacity shows 16 bytes from index 0. Math.max turns a limit
            // below position into 0 bytes.
            int from = wholeCapacity ? 0 : position;
            int length = wholeCapacity ? capacity : Math.max(0, limit - position);

            // A missing hb field or a null hb value means there is no backing array, so the buffer
            // is treated as direct.
            Field hbField = rt.fieldByName("hb");
            Value hb = hbField != null ? obj.getValue(hbField) : null;
            if (hb instanceof ArrayReference backing) {
                // offset is added so that source index 0 is buffer index from. For example, offset
                // 8 and from 4 start reading at backing index 12.
                int offset = intField(obj, rt, "offset");
                Shape heap = new Shape(Shape.Kind.BYTE_BUFFER, ElementType.JAVA_BYTE,
                        "java.nio.ByteBuffer (heap)", false);
                // The resolution receives the first shown index and the full capacity, while the
                // source itself covers only length bytes.
                return Resolution.of(heap, new JdiArraySource(process, backing,
                        ElementType.JAVA_BYTE, offset + from, length, pause),
                        from, capacity, handle);
            }

            // Direct buffer: no hb, the bytes are off-heap. They are copied by evaluating
            // the expression in the frame, so it has to be a plain one.
            if (!Evaluation.isPlain(expression)) {
                return Resolution.unavailable("This direct ByteBuffer is not a variable or "
                        + "field, so its bytes cannot be copied; assign it to a local "
                        + "variable and open that");
            }
            // The selected frame is stored in the source and used for every later copy.
            XStackFrame frame = session.getCurrentStackFrame();
            if (frame == null) {
                return Resolution.unavailable("No frame is selected");
            }
            Shape direct = new Shape(Shape.Kind.BYTE_BUFFER, ElementType.JAVA_BYTE,
                    "java.nio.ByteBuffer (direct)", false);
            // The expression is trimmed before being embedded in the evaluated fragment.
            return Resolution.of(direct, new EvalBufferSource(frame, expression.trim(),
                    from, length), from, capacity, handle);
        } catch (ObjectCollectedException e) {
            // Covers every JDI call above, including the field reads, so a collected buffer is
            // reported rather than thrown.
            return Resolution.unavailable("The object was garbage-collected");
        }
    }

    /** Frame info of the session's selected frame, or null when it is not a Java frame. */
    private static @Nullable JdiPath.FrameInfo currentFrame(XDebugSession session) {
        // A failure to get the frame proxy is treated like having no Java frame.
        if (session.getCurrentStackFrame() instanceof JavaStackFrame jf) {
            try {
                return JdiPath.FrameInfo.of(jf.getStackFrameProxy());
            } catch (EvaluateException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Throws when the field is absent or not an int, so a buffer class with other fields fails the
     * resolution instead of giving wrong bounds.
     */
    private static int intField(ObjectReference obj, ReferenceType rt, String name)
            throws ReadException {
        Field f = rt.fieldByName(name);
        if (f == null) {
            throw new ReadException("ByteBuffer field '" + name + "' not found in " + rt.name());
        }
        Value v = obj.getValue(f);
        if (v instanceof IntegerValue iv) {
            return iv.value();
        }
        throw new ReadException("ByteBuffer field '" + name + "' is not an int");
    }

    private static String reason(@Nullable Throwable t) {
        if (t == null) {
            return "Unknown error";
        }
        // Removes one CompletionException wrapper to reach the task's own exception. A failure
        // without a message is named by its simple class name.
        Throwable c = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
        return c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName();
    }
}
