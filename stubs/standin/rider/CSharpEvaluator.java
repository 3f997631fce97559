/*
 * Stand-in for Rider's expression evaluator in a C# frame. It reads a small part of C# by its own
 * parsing and computes the answer from the frame's values: names, numbers, strings and null;
 * '.Length', '.Array', '.Offset', '.Count', '.ToArray()' and '[index]'; casts to object and
 * byte[]; '==', '+', '-' and '? :'; new ReadOnlySpan<T>(array, start, count) and new
 * ArraySegment<T>(array, start, count); and the calls Convert.ToBase64String,
 * MemoryMarshal.AsBytes and string.Join. Whatever else it is given is an error with a reason, as
 * Rider answers it, and so is any evaluation while the program runs.
 */
package standin.rider;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.rider.CSharpValue.CsArray;
import standin.rider.CSharpValue.CsSegment;

/** Evaluates C# expressions in a {@link CSharpFrame}. */
final class CSharpEvaluator extends XDebuggerEvaluator {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|[A-Za-z_][\\w]*|\\d+|==|\\S)");

    private final CSharpFrame frame;
    private List<String> tokens;
    private int pos;

    CSharpEvaluator(@NotNull CSharpFrame frame) {
        this.frame = frame;
    }

    @Override
    public void evaluate(@NotNull XExpression expression, @NotNull XEvaluationCallback callback,
                         @Nullable XSourcePosition expressionPosition) {
        Object v;
        try {
            if (!frame.paused()) {
                throw new IllegalStateException("Cannot evaluate: the program is running");
            }
            tokens = new ArrayList<>();
            pos = 0;
            Matcher m = TOKEN.matcher(expression.getExpression());
            while (m.find()) {
                tokens.add(m.group(1));
            }
            v = expression();
            if (pos < tokens.size()) {
                throw error("Unexpected '" + tokens.get(pos) + "'");
            }
        } catch (RuntimeException e) {
            callback.errorOccurred(e.getMessage());
            return;
        }
        callback.evaluated(new CSharpValue(v, typeOf(v), null));
    }

    private static String typeOf(Object v) {
        return v instanceof Long ? "int" : v instanceof String ? "string" : v instanceof Boolean ? "bool"
                : v instanceof CsArray a ? a.element() + "[]"
                : v instanceof CsSegment s ? "System.ArraySegment<" + s.array().element() + ">" : "object";
    }

    private Object expression() {
        Object v = equality();
        if (!peek("?")) {
            return v;
        }
        pos++;
        if (!(v instanceof Boolean b)) {
            throw error("Cannot convert " + typeOf(v) + " to bool");
        }
        // Only the chosen branch is evaluated; the other is passed over.
        Object chosen = null;
        if (b) {
            chosen = expression();
        } else {
            skip();
        }
        expect(":");
        if (b) {
            skip();
        } else {
            chosen = expression();
        }
        return chosen;
    }

    /** Passes over one branch: up to a ':', ',' or closing bracket outside brackets, or the end. */
    private void skip() {
        int depth = 0;
        for (; pos < tokens.size(); pos++) {
            String t = tokens.get(pos);
            if (depth == 0 && (t.equals(":") || t.equals(",") || t.equals(")") || t.equals("]"))) {
                return;
            }
            depth += t.equals("(") || t.equals("[") ? 1 : t.equals(")") || t.equals("]") ? -1 : 0;
        }
    }

    private Object equality() {
        Object v = additive();
        if (peek("==")) {
            pos++;
            Object w = additive();
            // Operands of different kinds, such as a number and a string, compare as false here,
            // while C# rejects == between int and string at compile time.
            return v == null ? w == null : v.equals(w);
        }
        return v;
    }

    private Object additive() {
        Object v = unary();
        while (peek("+") || peek("-")) {
            boolean plus = tokens.get(pos++).equals("+");
            // Both operands must be numbers in this stub, so "a" + "b" is an error, while C#
            // concatenates strings with +.
            long a = number(v);
            long b = number(unary());
            v = plus ? a + b : a - b;
        }
        return v;
    }

    private Object unary() {
        if (peek("-")) {
            pos++;
            return -number(unary());
        }
        int save = pos;
        if (peek("(")) {
            pos++;
            String type = type();
            if (type != null && peek(")") && pos + 1 < tokens.size()
                    && (tokens.get(pos + 1).equals("(") || Character.isLetter(tokens.get(pos + 1).charAt(0)))) {
                pos++;
                return cast(type, unary());
            }
            pos = save;
        }
        return postfix();
    }

    private Object cast(String type, Object v) {
        if (type.equals("object")) {
            return v;
        }
        if (type.equals("byte[]") && v instanceof CsArray a && (a.element().equals("byte") || a.element().equals("sbyte"))) {
            return new CsArray("byte", a.items());
        }
        throw error("Cannot cast " + typeOf(v) + " to " + type);
    }

    private Object postfix() {
        Object v = primary();
        while (true) {
            if (peek(".")) {
                pos++;
                v = member(v, name());
            } else if (peek("[")) {
                pos++;
                int i = (int) number(expression());
                expect("]");
                if (!(v instanceof CsArray a)) {
                    throw error("Cannot apply indexing to " + typeOf(v));
                }
                // This stub reports an index outside the array as
                // System.ArgumentOutOfRangeException, while C# array indexing throws
                // System.IndexOutOfRangeException.
                check(i, 1, a.items().length);
                // The element comes back as a Long, so typeOf names it "int" even where C# would
                // give the array's element type, such as byte for text[0].
                v = a.items()[i];
            } else {
                return v;
            }
        }
    }

    private Object member(Object v, String name) {
        if (name.equals("ToArray") && v instanceof CsArray a) {
            expect("(");
            expect(")");
            return new CsArray(a.element(), a.items().clone());
        }
        if (name.equals("Length") && v instanceof CsArray a) {
            return (long) a.items().length;
        }
        if (v instanceof CsSegment s) {
            switch (name) {
                case "Array": return s.array();
                case "Offset": return (long) s.offset();
                case "Count": return (long) s.count();
                default: break;
            }
        }
        if (v == null) {
            throw error("System.NullReferenceException: Object reference not set to an instance of an object");
        }
        throw error("'" + typeOf(v) + "' does not contain a definition for '" + name + "'");
    }

    private Object primary() {
        if (peek("(")) {
            pos++;
            Object v = expression();
            expect(")");
            return v;
        }
        String t = pos < tokens.size() ? tokens.get(pos) : "";
        if (t.matches("\\d+")) {
            pos++;
            return Long.parseLong(t);
        }
        if (t.startsWith("\"")) {
            pos++;
            return t.substring(1, t.length() - 1);
        }
        if (t.equals("null")) {
            pos++;
            return null;
        }
        if (t.equals("new")) {
            pos++;
            String type = qualified();
            expect("<");
            String element = qualified();
            expect(">");
            List<Object> args = arguments();
            return create(type.replaceFirst("^System\\.", ""), element, args);
        }
        String name = name();
        if (frame.has(name)) {
            return frame.value(name);
        }
        StringBuilder q = new StringBuilder(name);
        while (peek(".")) {
            pos++;
            q.append('.').append(name());
        }
        if (!peek("(")) {
            throw error("The name '" + name + "' does not exist in the current context");
        }
        return call(q.toString().replaceFirst("^System\\.(Runtime\\.InteropServices\\.)?", ""), arguments());
    }

    private Object create(String type, String element, List<Object> args) {
        if (args.size() != 3 || !(args.get(0) instanceof CsArray a) || !a.element().equals(element)) {
            throw error("Cannot create " + type + "<" + element + "> from these arguments");
        }
        int start = (int) number(args.get(1));
        int count = (int) number(args.get(2));
        check(start, count, a.items().length);
        return switch (type) {
            case "ReadOnlySpan" -> new CsArray(element, Arrays.copyOfRange(a.items(), start, start + count));
            case "ArraySegment" -> new CsSegment(a, start, count);
            default -> throw error("The type '" + type + "' could not be found");
        };
    }

    private Object call(String function, List<Object> args) {
        switch (function) {
            case "Convert.ToBase64String" -> {
                if (args.isEmpty() || !(args.get(0) instanceof CsArray a) || !a.element().equals("byte")) {
                    throw error("Argument 1: cannot convert from '" + typeOf(args.isEmpty() ? null : args.get(0))
                            + "' to 'byte[]'");
                }
                int start = args.size() == 3 ? (int) number(args.get(1)) : 0;
                int count = args.size() == 3 ? (int) number(args.get(2)) : a.items().length;
                check(start, count, a.items().length);
                byte[] bytes = new byte[count];
                for (int i = 0; i < count; i++) {
                    bytes[i] = (byte) a.items()[start + i];
                }
                return Base64.getEncoder().encodeToString(bytes);
            }
            case "MemoryMarshal.AsBytes" -> {
                if (args.size() != 1 || !(args.get(0) instanceof CsArray span)) {
                    throw error("Argument 1: cannot convert to a span");
                }
                // Little-endian, as .NET lays the elements out in memory.
                int size = span.size();
                long[] bytes = new long[span.items().length * size];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (span.items()[i / size] >>> (8 * (i % size))) & 0xFF;
                }
                return new CsArray("byte", bytes);
            }
            case "string.Join", "String.Join" -> {
                if (args.size() != 2 || !(args.get(0) instanceof String sep)) {
                    throw error("No overload of Join takes these arguments");
                }
                CsArray a = args.get(1) instanceof CsSegment s ? s.array() : (CsArray) args.get(1);
                int start = args.get(1) instanceof CsSegment s ? s.offset() : 0;
                int count = args.get(1) instanceof CsSegment s ? s.count() : a.items().length;
                StringJoiner out = new StringJoiner(sep);
                for (int i = start; i < start + count; i++) {
                    out.add(a.decimal(i));
                }
                return out.toString();
            }
            default -> throw error("The name '" + function + "' does not exist in the current context");
        }
    }

    private List<Object> arguments() {
        expect("(");
        List<Object> args = new ArrayList<>();
        while (!peek(")")) {
            if (!args.isEmpty()) {
                expect(",");
            }
            args.add(expression());
        }
        pos++;
        return args;
    }

    /** A type in a cast: a name with dots and an optional [], or null. */
    private @Nullable String type() {
        if (pos >= tokens.size() || !Character.isLetter(tokens.get(pos).charAt(0))) {
            return null;
        }
        String type = qualified();
        if (peek("[") && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("]")) {
            pos += 2;
            type += "[]";
        }
        return type;
    }

    private String qualified() {
        StringBuilder q = new StringBuilder(name());
        while (peek(".")) {
            pos++;
            q.append('.').append(name());
        }
        return q.toString();
    }

    private static void check(int start, int count, int length) {
        if (start < 0 || count < 0 || start + count > length) {
            throw error("System.ArgumentOutOfRangeException: the range " + start + "+" + count
                    + " is outside the array (" + length + ")");
        }
    }

    private static long number(Object v) {
        if (v instanceof Long n) {
            return n;
        }
        throw error("Cannot convert " + typeOf(v) + " to int");
    }

    private boolean peek(String token) {
        return pos < tokens.size() && tokens.get(pos).equals(token);
    }

    private String name() {
        if (pos >= tokens.size() || !Character.isLetter(tokens.get(pos).charAt(0))) {
            throw error("Identifier expected");
        }
        return tokens.get(pos++);
    }

    private void expect(String token) {
        if (!peek(token)) {
            throw error("'" + token + "' expected");
        }
        pos++;
    }

    private static IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message);
    }
}
