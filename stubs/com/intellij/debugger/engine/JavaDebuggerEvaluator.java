/*
 * Stand-in for the IntelliJ Platform's JavaDebuggerEvaluator: evaluates Java and Kotlin text in a
 * paused frame through JDI, on the manager thread, with single-threaded invocations on the paused
 * thread. It reads a small language of its own: statements split by ';' or new lines, each a
 * declaration ('Type name = expr', or 'val name = expr') or an expression, the last one being the
 * value. Expressions are names (the fragment's own, else a local, else a field of this, else a
 * static field of the frame's class), literals, '.field', '[index]', method calls, '!!',
 * 'new T[n]' and 'ByteArray(n)'. Objects it makes or gets back are kept from collection until the
 * program resumes; anything else is an error with the reason.
 */
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.evaluation.EvaluateException;
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl;
import com.intellij.debugger.engine.managerThread.DebuggerCommand;
import com.intellij.debugger.jdi.LocalVariableProxyImpl;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.debugger.ui.impl.watch.ValueDescriptorImpl;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The evaluator of a Java frame. */
public final class JavaDebuggerEvaluator extends XDebuggerEvaluator {

    /**
     * Only names, unsigned digit runs, '!!' and single characters are read, unlike IntelliJ's
     * evaluator, which compiles full Java or Kotlin code. Here string and char literals, operators
     * and casts all end in an error.
     */
    private static final Pattern TOKEN = Pattern.compile("[^\\S\\n]*(?:(\\n)|([A-Za-z_$][\\w$]*)|(\\d+)|(!!)|(\\S))");
    private static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "char", "short", "int", "long",
            "float", "double");

    private final DebugProcessImpl process;
    private final StackFrameProxyImpl frame;

    JavaDebuggerEvaluator(@NotNull DebugProcessImpl process, @NotNull StackFrameProxyImpl frame) {
        this.process = process;
        this.frame = frame;
    }

    @Override
    public void evaluate(@NotNull XExpression expression, @NotNull XEvaluationCallback callback,
                         @Nullable XSourcePosition expressionPosition) {
        process.getManagerThread().invokeCommand(new DebuggerCommand() {
            @Override
            public void action() {
                Value v;
                try {
                    v = new Run(expression.getExpression()).fragment();
                } catch (EvaluateException | RuntimeException e) {
                    callback.errorOccurred(e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                callback.evaluated(new JavaValue(new ValueDescriptorImpl(v, null),
                        new EvaluationContextImpl(process), null));
            }

            @Override
            public void commandCancelled() {
                callback.errorOccurred("The evaluation was cancelled: the program resumed or ended");
            }
        });
    }

    /** One evaluation: the tokens of the text and the fragment's own variables. */
    private final class Run {

        private final List<String> tokens = new ArrayList<>();
        private final Map<String, Value> names = new HashMap<>();
        private int pos;

        Run(String text) throws EvaluateException {
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (at < text.length() && m.find(at) && m.start() == at) {
                tokens.add(m.group(1) != null ? ";" : m.group().trim());
                at = m.end();
            }
            if (!text.substring(at).isBlank()) {
                throw error("cannot read '" + text.substring(at).trim() + "'");
            }
        }

        Value fragment() throws EvaluateException {
            Value last = null;
            while (true) {
                while (peek(";")) {
                    pos++;
                }
                if (pos == tokens.size()) {
                    return last;
                }
                last = statement();
                if (pos < tokens.size() && !peek(";")) {
                    throw error("unexpected '" + tokens.get(pos) + "'");
                }
            }
        }

        private Value statement() throws EvaluateException {
            if (peek("val") || peek("var")) {
                pos++;
                return declare();
            }
            int save = pos;
            if (type() && isName(pos) && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("=")) {
                return declare();
            }
            pos = save;
            return expression();
        }

        /** Skips a type: Name(.Name)*([])*; false when there is none. */
        private boolean type() {
            if (!isName(pos)) {
                return false;
            }
            pos++;
            while (peek(".") && isName(pos + 1)) {
                pos += 2;
            }
            while (peek("[") && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("]")) {
                pos += 2;
            }
            return true;
        }

        private Value declare() throws EvaluateException {
            String name = name();
            expect("=");
            Value v = expression();
            names.put(name, v);
            return v;
        }

        private Value expression() throws EvaluateException {
            Value v = primary();
            while (true) {
                if (peek(".")) {
                    pos++;
                    String member = name();
                    v = peek("(") ? call(v, member, arguments()) : field(v, member);
                } else if (peek("[")) {
                    pos++;
                    int index = integer(expression());
                    expect("]");
                    if (!(v instanceof ArrayReference a)) {
                        throw error("not an array: " + describe(v));
                    }
                    if (index < 0 || index >= a.length()) {
                        throw error("index " + index + " is outside the array (" + a.length() + ")");
                    }
                    v = a.getValue(index);
                } else if (peek("!!")) {
                    pos++;
                    if (v == null) {
                        throw error("NullPointerException: the value is null");
                    }
                } else {
                    return v;
                }
            }
        }

        private Value primary() throws EvaluateException {
            if (peek("(")) {
                pos++;
                Value v = expression();
                expect(")");
                return v;
            }
            if (pos < tokens.size() && tokens.get(pos).matches("\\d+")) {
                // Digits become an int only, with no long, float or negative literals in this
                // stub. A run too large for an int makes parseInt throw, and evaluate reports that
                // as the error text.
                return process.getVirtualMachine().mirrorOf(Integer.parseInt(tokens.get(pos++)));
            }
            if (peek("new")) {
                pos++;
                int start = pos;
                type();
                String element = String.join("", tokens.subList(start, pos));
                expect("[");
                int length = integer(expression());
                expect("]");
                return newArray(element + "[]", length);
            }
            String name = name();
            if (peek("(")) {
                List<Value> args = arguments();
                if (name.equals("ByteArray") && args.size() == 1) {
                    return newArray("byte[]", integer(args.get(0)));
                }
                // Unqualified calls other than ByteArray(n) are rejected in this stub. IntelliJ's
                // evaluator resolves such calls to methods of this or of the frame's class.
                throw error("cannot call '" + name + "' here");
            }
            return lookup(name);
        }

        private List<Value> arguments() throws EvaluateException {
            expect("(");
            List<Value> args = new ArrayList<>();
            while (!peek(")")) {
                if (!args.isEmpty()) {
                    expect(",");
                }
                args.add(expression());
            }
            pos++;
            return args;
        }

        private Value lookup(String name) throws EvaluateException {
            if (names.containsKey(name)) {
                return names.get(name);
            }
            ObjectReference self = frame.thisObject();
            if (name.equals("this") && self != null) {
                return self;
            }
            try {
                LocalVariableProxyImpl local = frame.visibleVariableByName(name);
                if (local != null) {
                    return frame.getValue(local);
                }
            } catch (EvaluateException e) {
                if (!(e.getCause() instanceof AbsentInformationException)) {
                    throw e;
                }
            }
            if (self != null && self.referenceType().fieldByName(name) != null) {
                return field(self, name);
            }
            ReferenceType declaring = frame.location().declaringType();
            Field f = declaring.fieldByName(name);
            if (f != null && f.isStatic()) {
                return declaring.getValue(f);
            }
            throw error("Cannot find local variable '" + name + "'");
        }

        private Value field(Value target, String name) throws EvaluateException {
            if (!(target instanceof ObjectReference obj) || target instanceof ArrayReference) {
                throw error(describe(target) + " has no field '" + name + "'");
            }
            Field f = obj.referenceType().fieldByName(name);
            if (f == null) {
                throw error("no field '" + name + "' in " + obj.referenceType().name());
            }
            return f.isStatic() ? f.declaringType().getValue(f) : obj.getValue(f);
        }

        private Value call(Value target, String name, List<Value> args) throws EvaluateException {
            if (!(target instanceof ObjectReference obj)) {
                throw error("cannot call '" + name + "' on " + describe(target));
            }
            // The first method by this name whose parameters fit is invoked, in methodsByName
            // order. This stub makes no most-specific choice, unlike Java overload resolution.
            for (Method m : obj.referenceType().methodsByName(name)) {
                if (m.isAbstract() || m.isBridge() || !fits(m.argumentTypeNames(), args)) {
                    continue;
                }
                try {
                    return keep(obj.invokeMethod(frame.threadProxy().getThreadReference(), m, args,
                            ObjectReference.INVOKE_SINGLE_THREADED));
                } catch (InvocationException e) {
                    throw error("'" + name + "' threw " + e.exception().referenceType().name());
                } catch (Exception e) {
                    throw error("cannot call '" + name + "': " + e);
                }
            }
            throw error("no method '" + name + "' for " + args.size() + " arguments in " + obj.referenceType().name());
        }

        private boolean fits(List<String> params, List<Value> args) {
            if (params.size() != args.size()) {
                return false;
            }
            for (int i = 0; i < params.size(); i++) {
                String p = params.get(i);
                Value a = args.get(i);
                // There is no boxing or unboxing here: an int value never fits an Integer
                // parameter, nor an Integer an int one. Any object or null fits any reference
                // parameter that is not an array, whatever its class.
                boolean ok = PRIMITIVES.contains(p) ? a instanceof PrimitiveValue && a.type().name().equals(p)
                        : a == null || (a instanceof ObjectReference
                        && (!p.endsWith("[]") || a.type().name().equals(p)));
                if (!ok) {
                    return false;
                }
            }
            return true;
        }

        private Value newArray(String typeName, int length) throws EvaluateException {
            List<ReferenceType> types = process.getVirtualMachine().classesByName(typeName);
            if (types.isEmpty() || length < 0) {
                throw error("cannot make a " + typeName + " of length " + length);
            }
            return keep(((ArrayType) types.get(0)).newInstance(length));
        }

        private Value keep(Value v) {
            if (v instanceof ObjectReference o) {
                process.keep(o);
            }
            return v;
        }

        private int integer(Value v) throws EvaluateException {
            if (v instanceof IntegerValue i) {
                return i.value();
            }
            throw error("not an int: " + describe(v));
        }

        private String describe(Value v) {
            return v == null ? "null" : v.type().name();
        }

        private boolean peek(String token) {
            return pos < tokens.size() && tokens.get(pos).equals(token);
        }

        private boolean isName(int at) {
            return at < tokens.size() && Character.isJavaIdentifierStart(tokens.get(at).charAt(0));
        }

        private String name() throws EvaluateException {
            if (!isName(pos)) {
                throw error(pos < tokens.size() ? "expected a name at '" + tokens.get(pos) + "'" : "unexpected end");
            }
            return tokens.get(pos++);
        }

        private void expect(String token) throws EvaluateException {
            if (!peek(token)) {
                throw error("expected '" + token + "'");
            }
            pos++;
        }

        private EvaluateException error(String message) {
            return new EvaluateException(message);
        }
    }
}
