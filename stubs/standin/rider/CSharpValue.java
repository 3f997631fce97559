/*
 * Stand-in for Rider's debugger values: a C# value of the paused program, presented as Rider
 * presents it (numbers plain, strings in quotes, arrays as {type[length]}); a string longer than
 * CUT characters is cut, with a full-value evaluator for the whole of it. The nested records are
 * the C# arrays and ArraySegments the stand-in program holds.
 */
package standin.rider;

import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/** A C# value. */
public final class CSharpValue extends XValue {

    /** Strings longer than this are cut in the presentation. */
    static final int CUT = 100;

    private final @Nullable Object value;
    private final @NotNull String type;
    private final @Nullable String expression;

    /**
     * @param value      a Long, Boolean, String, {@link CsArray}, {@link CsSegment} or null
     * @param type       the C# type text
     * @param expression the expression that reads the value, or null
     */
    CSharpValue(@Nullable Object value, @NotNull String type, @Nullable String expression) {
        this.value = value;
        this.type = type;
        this.expression = expression;
    }

    /** A C# array: its element keyword and the elements' bits, masked to the element width. */
    record CsArray(@NotNull String element, long @NotNull [] items) {

        int size() {
            return switch (element) {
                case "byte", "sbyte" -> 1;
                case "short", "ushort" -> 2;
                case "int", "uint" -> 4;
                default -> 8;
            };
        }

        /** Element {@code i} as C# writes it in decimal. */
        String decimal(int i) {
            long v = items[i];
            int shift = 64 - size() * 8;
            return element.equals("ulong") ? Long.toUnsignedString(v)
                    : element.equals("sbyte") || element.equals("short") || element.equals("int")
                    || element.equals("long") ? Long.toString((v << shift) >> shift) : Long.toString(v);
        }
    }

    /** An ArraySegment over an array. */
    record CsSegment(@NotNull CsArray array, int offset, int count) {
    }

    @Override
    public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
        String text = value instanceof CsArray a ? "{" + a.element() + "[" + a.items().length + "]}"
                : value instanceof CsSegment s ? "{Count = " + s.count() + "}" : String.valueOf(value);
        if (value instanceof String s && s.length() > CUT) {
            node.setFullValueEvaluator(new XFullValueEvaluator() {
                @Override
                public void startEvaluation(@NotNull XFullValueEvaluationCallback callback) {
                    callback.evaluated(s);
                }
            });
        }
        node.setPresentation(null, new XValuePresentation() {
            @Override
            public @NotNull String getType() {
                return type;
            }

            @Override
            public void renderValue(@NotNull XValueTextRenderer renderer) {
                if (value instanceof String s) {
                    renderer.renderStringValue(s.length() > CUT ? s.substring(0, CUT) + "…" : s);
                } else if (value instanceof Long) {
                    renderer.renderNumericValue(text);
                } else if (value == null || value instanceof Boolean) {
                    renderer.renderKeywordValue(text);
                } else {
                    renderer.renderValue(text);
                }
            }
        }, value instanceof CsArray || value instanceof CsSegment);
    }

    @Override
    public @NotNull Promise<XExpression> calculateEvaluationExpression() {
        return Promises.resolvedPromise(expression == null ? null
                : XDebuggerUtil.getInstance().createExpression(expression, null, null, EvaluationMode.EXPRESSION));
    }
}
