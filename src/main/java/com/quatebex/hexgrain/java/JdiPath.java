/*
 * Parses a small path grammar into a root name plus field and element steps, then walks that path
 * inside a suspended debugger frame using only JDI field and array reads, never calling methods.
 * read parses first, finds the root through rootOrMissing, then applies each Step in turn, keeping
 * the text read so far for its messages. Each way the walk can stop maps to one Outcome: NotAPath
 * for a grammar or type mismatch, NotHere for a missing variable, a null or an index past the end,
 * and NoDebugInfo or Failed when the frame itself cannot be read. FrameInfo supplies the frame
 * label used in the missing-variable message.
 */
package com.quatebex.hexgrain.java;

import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.jdi.LocalVariableProxyImpl;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.Field;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path to a value inside a frame: `name`, `this.field`, `arr[3]`,
 * `p.symbols[0]`.
 *
 * <p>Deliberately not a full expression evaluator. This grammar cannot call
 * anything: a name, `.field` and `[index]` are field and element reads, and a
 * leading cast is skipped. Getters are never called.
 */
final class JdiPath {

    private JdiPath() {
    }

    /**
     * A field step has field set and index -1; an element step has field null and a non-negative
     * index. read tells them apart by field alone.
     */
    record Step(@Nullable String field, int index) {
    }

    /**
     * root is the first name before any step; a cast or parentheses leave no trace in it.
     */
    record Path(@NotNull String root, @NotNull List<Step> steps) {
    }

    /** The result of {@link #read}. */
    sealed interface Outcome {
    }

    /**
     * value may be null when the last step reads a null reference, and that still counts as a
     * successful read.
     */
    record Found(@Nullable Value value) implements Outcome {
    }

    /** The path parses, but something along it is missing: the root variable,
     *  a null in the middle, an index off the end. */
    record NotHere(@NotNull String reason) implements Outcome {
    }

    /** The expression is not in the grammar, or a step does not fit the value:
     *  a field of a non-object or an array, a field that does not exist, an
     *  index into a non-array. */
    record NotAPath(@NotNull String reason) implements Outcome {
    }

    /** Reading the frame failed for a reason that is not the path's fault. */
    record Failed(@NotNull String reason) implements Outcome {
    }

    /** The code was compiled without debug info. */
    record NoDebugInfo() implements Outcome {
    }

    /** The parsed path, or null when the string is not in the grammar. */
    @Nullable
    static Path parse(@Nullable String expression) {
        if (expression == null) {
            return null;
        }
        try {
            Parser p = new Parser(expression);
            Path path = p.postfix();
            p.skipSpaces();
            // Anything left after the path, as in 'a b' or 'a+1', makes the whole string not a
            // path rather than a shorter match.
            return p.pos == expression.length() ? path : null;
        } catch (IllegalArgumentException e) {
            // Parser errors land here, including the NumberFormatException from an index too big
            // for an int, so bad input yields null and never throws.
            return null;
        }
    }

    /**
     * Walks {@code expression} inside {@code frame}, one field or element read
     * per step.
     */
    @NotNull
    static Outcome read(@NotNull StackFrameProxyImpl frame, @NotNull String expression) {
        Path path = parse(expression);
        if (path == null) {
            return new NotAPath("'" + expression.trim() + "' is not a variable, field or array element");
        }
        try {
            // MISSING, not null, marks an absent name, so 'no such variable' stays apart from 'a
            // variable holding null'.
            Object root = rootOrMissing(frame, path.root());
            if (root == MISSING) {
                return new NotHere("there is no variable '" + path.root() + "' in "
                        + FrameInfo.of(frame).label());
            }
            Value v = (Value) root;
            String sofar = path.root();
            for (Step s : path.steps()) {
                // Checked before each step, so a null root or a null in the middle stops the walk,
                // while a null at the end passes through as Found(null).
                if (v == null) {
                    return new NotHere("'" + sofar + "' is null");
                }
                if (s.field() != null) {
                    // Arrays are ObjectReferences too, so they are excluded explicitly; primitive
                    // values fail the instanceof.
                    if (!(v instanceof ObjectReference obj) || v instanceof ArrayReference) {
                        return new NotAPath("'" + sofar + "' has no field '" + s.field() + "'");
                    }
                    Field f = obj.referenceType().fieldByName(s.field());
                    if (f == null) {
                        return new NotAPath("'" + sofar + "." + s.field()
                                + "' is not a field (it may be a property with a getter)");
                    }
                    // Static fields are read through their declaring type.
                    v = f.isStatic() ? f.declaringType().getValue(f) : obj.getValue(f);
                    sofar = sofar + "." + s.field();
                } else {
                    if (!(v instanceof ArrayReference arr)) {
                        return new NotAPath("'" + sofar + "' is not an array");
                    }
                    // The parser accepts digits only, so indices are never negative and only the
                    // upper bound needs checking; for example, arr[3] on a length-3 array gives
                    // NotHere.
                    if (s.index() >= arr.length()) {
                        return new NotHere("'" + sofar + "' has no element " + s.index()
                                + " (length " + arr.length() + ")");
                    }
                    v = arr.getValue(s.index());
                    sofar = sofar + "[" + s.index() + "]";
                }
            }
            return new Found(v);
        } catch (EvaluateException e) {
            // A wrapped AbsentInformationException means the frame's class has no debug info; any
            // other cause becomes Failed with the exception's message or a fixed fallback.
            if (e.getCause() instanceof AbsentInformationException) {
                return new NoDebugInfo();
            }
            return new Failed(e.getMessage() != null ? e.getMessage() : "the frame cannot be read");
        }
    }

    /**
     * Compared by identity only and never handed outside this class.
     */
    private static final Object MISSING = new Object();

    /** `this`, else a visible local, else a field of `this`, else a static field
     *  of the frame's class. `MISSING` is ours, not `null`: a real variable is
     *  often null. */
    @Nullable
    private static Object rootOrMissing(@NotNull StackFrameProxyImpl frame, @NotNull String name)
            throws EvaluateException {
        // In a static method thisObject is null, so 'this' counts as missing, not as a null value.
        if (name.equals("this")) {
            ObjectReference self = frame.thisObject();
            return self != null ? self : MISSING;
        }
        // Locals are tried before fields, so a local shadows a field of the same name, as it does
        // in Java.
        LocalVariableProxyImpl local = frame.visibleVariableByName(name);
        if (local != null) {
            return frame.getValue(local);
        }
        ObjectReference self = frame.thisObject();
        if (self != null) {
            Field f = self.referenceType().fieldByName(name);
            if (f != null) {
                // A static field reached through the instance's type is read from its declaring
                // type, the same way read does it.
                return f.isStatic() ? f.declaringType().getValue(f) : self.getValue(f);
            }
        }
        // Reached in static methods, or when this has no such field; only static fields of the
        // type that declares the executing method qualify.
        ReferenceType declaring = frame.location().declaringType();
        Field f = declaring.fieldByName(name);
        if (f != null && f.isStatic()) {
            return declaring.getValue(f);
        }
        return MISSING;
    }

    /**
     * Identifies a frame by thread, depth from the bottom of the stack and
     * method, with a short label for messages.
     */
    record FrameInfo(@NotNull String key, @NotNull String label) {

        @NotNull
        static FrameInfo of(@NotNull StackFrameProxyImpl frame) throws EvaluateException {
            Method m = frame.location().method();
            // Frame index 0 is the top, so depth counts from the bottom: with 5 frames, the top
            // frame gets 5 and the bottom frame gets 1. A frame keeps its depth when calls are
            // pushed above it.
            int depth = frame.threadProxy().frameCount() - frame.getFrameIndex();
            // The signature tells overloads apart.
            String type = m.declaringType().name();
            // With no dot, lastIndexOf gives -1 and the whole name is kept; for a.b.C the label
            // uses C.
            String simple = type.substring(type.lastIndexOf('.') + 1);
            return new FrameInfo(
                    frame.threadProxy().getThreadReference().uniqueID() + "/" + depth
                            + "/" + type + "." + m.name() + m.signature(),
                    simple + "." + m.name());
        }
    }

    /**
     * Recursive-descent reader over s with one cursor, pos. Each method skips leading whitespace,
     * moves pos past what it accepts, and signals a failure by throwing IllegalArgumentException,
     * which parse turns into null.
     */
    private static final class Parser {

        private final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        void skipSpaces() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean peek(char c) {
            skipSpaces();
            return pos < s.length() && s.charAt(pos) == c;
        }

        void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("expected " + c);
            }
            pos++;
        }

        boolean peekIdent() {
            skipSpaces();
            return pos < s.length() && Character.isJavaIdentifierStart(s.charAt(pos));
        }

        String ident() {
            skipSpaces();
            if (!peekIdent()) {
                throw new IllegalArgumentException("expected a name");
            }
            int start = pos;
            // Stops at the first character that cannot continue a Java identifier, so 'a.b' yields
            // 'a' and leaves pos on the dot.
            while (pos < s.length() && Character.isJavaIdentifierPart(s.charAt(pos))) {
                pos++;
            }
            return s.substring(start, pos);
        }

        int number() {
            skipSpaces();
            int start = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("expected an index");
            }
            // No sign is accepted, so an index is at least 0; digits beyond Integer.MAX_VALUE make
            // parseInt throw NumberFormatException, which is an IllegalArgumentException.
            return Integer.parseInt(s.substring(start, pos));
        }

        /** primary ( '.' ident | '[' number ']' )* */
        Path postfix() {
            Path base = primary();
            // Copied into a mutable list because a cast or parenthesised primary may already carry
            // steps, and those come before the ones read here.
            List<Step> steps = new ArrayList<>(base.steps());
            for (;;) {
                if (peek('.')) {
                    pos++;
                    // -1 marks this as a field step; read looks at index only when field is null.
                    steps.add(new Step(ident(), -1));
                } else if (peek('[')) {
                    pos++;
                    int i = number();
                    expect(']');
                    steps.add(new Step(null, i));
                } else {
                    return new Path(base.root(), steps);
                }
            }
        }

        Path primary() {
            if (peek('(')) {
                int save = pos;
                pos++;
                // Tracing '(Foo) x.y': castType consumes 'Foo)', a name follows, so the rest
                // parses as x.y with root x. For '(a).b', castType also consumes 'a)', but a dot
                // follows, so it is not a cast.
                if (castType()
                        && (peekIdent() || peek('('))) {
                    // A cast: the type is skipped and the operand read as is.
                    return postfix();
                }
                // Not a cast: a parenthesised path.
                pos = save + 1;
                Path inner = postfix();
                expect(')');
                return inner;
            }
            return new Path(ident(), List.of());
        }

        /** A complete `IDENT (. IDENT)* ([])* ')'`, position restored on refusal. */
        private boolean castType() {
            // Restoring pos on refusal lets primary try the parenthesised reading from the same
            // place.
            int save = pos;
            try {
                ident();
                while (peek('.')) {
                    pos++;
                    ident();
                }
                // Brackets must be empty here, so '(int[]) a' is a cast, while '(a[0])' fails
                // castType and parses as a path.
                while (peek('[')) {
                    pos++;
                    expect(']');
                }
                expect(')');
                return true;
            } catch (IllegalArgumentException e) {
                pos = save;
                return false;
            }
        }
    }
}
