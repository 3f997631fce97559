/*
 * DotNetEvalSource's rules: a strategy the debugger cannot evaluate falls through to the next,
 * the one that worked is tried first next time, and text that does not decode is reported.
 */
package com.quatebex.hexgrain.dotnet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.quatebex.hexgrain.ExampleSession;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.ReadException;
import com.quatebex.hexgrain.support.Shape;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Wraps the Rider session's real evaluator in a frame that refuses any expression containing a
 * chosen text and records every expression it is asked. This shows which read strategies
 * DotNetEvalSource tried, and in what order. The first test refuses one strategy to force a
 * fallback, checks that the next read goes straight to the strategy that worked, then refuses
 * everything to check the error text. The second test calls the decoding helpers directly on bad
 * debugger output.
 */
class DotNetEvalSourceTest {

    /**
     * A CS_ULONG array shape whose type name, "ulong[]", appears in the read error message.
     */
    private static final Shape ULONGS = new Shape(Shape.Kind.ARRAY, ElementType.CS_ULONG, "ulong[]", false);

    /** A Rider frame whose evaluator cannot make spans, or nothing at all, and notes what it was asked. */
    private static final class OlderRider extends XStackFrame {
        /**
         * Expression texts in the order they were evaluated.
         */
        final List<String> asked = new ArrayList<>();
        final XDebuggerEvaluator real;
        final String refused;

        /**
         * Takes only the evaluator of the given frame. An empty refused text matches every
         * expression, so the wrapped evaluator is then never called.
         */
        OlderRider(XStackFrame frame, String refused) {
            this.real = frame.getEvaluator();
            this.refused = refused;
        }

        @Override
        public XDebuggerEvaluator getEvaluator() {
            return new XDebuggerEvaluator() {
                @Override
                public void evaluate(XExpression e, XEvaluationCallback callback, XSourcePosition position) {
                    asked.add(e.getExpression());
                    if (e.getExpression().contains(refused)) {
                        callback.errorOccurred("Cannot evaluate " + refused);
                    } else {
                        real.evaluate(e, callback, position);
                    }
                }
            };
        }
    }

    @Test
    void failedStrategyFallsThroughAndTheWorkingOneIsRemembered() throws Exception {
        try (ExampleSession ex = ExampleSession.rider()) {
            OlderRider frame = new OlderRider(ex.session.getCurrentStackFrame(), "MemoryMarshal");
            DotNetEvalSource big = new DotNetEvalSource(frame, "big", ULONGS, 3);
            // The first strategy mentions MemoryMarshal and is refused, so two expressions are
            // asked and the second is the string.Join fallback. The ulong maximum and 2^63 come
            // back as -1 and Long.MIN_VALUE.
            assertArrayEquals(new long[]{1, -1, Long.MIN_VALUE}, big.read(0, 3));
            assertEquals(2, frame.asked.size());
            assertTrue(frame.asked.get(1).startsWith("string.Join"));

            frame.asked.clear();
            // The remembered strategy runs first, so a one-element read at offset 1 asks exactly
            // one expression: an ArraySegment with offset 1 and count 1.
            assertArrayEquals(new long[]{-1}, big.read(1, 1));
            assertEquals(List.of("string.Join(\",\", new System.ArraySegment<ulong>(big, 1, 1))"), frame.asked);

            OlderRider none = new OlderRider(ex.session.getCurrentStackFrame(), "big");
            ReadException e = assertThrows(ReadException.class,
                    () -> new DotNetEvalSource(none, "big", ULONGS, 3).read(0, 3));
            // Every strategy mentions 'big' and fails. The message joins the shape's type name
            // with the evaluator's own error text.
            assertEquals("The debugger could not evaluate a read of this ulong[]: Cannot evaluate big", e.getMessage());
        }
    }

    @Test
    void textThatDoesNotDecodeIsReported() {
        DotNetEvalSource s = new DotNetEvalSource(new OlderRider(new XStackFrame() { }, ""), "big", ULONGS, 3);
        assertEquals("Unexpected text from the debugger: \"not base64!\"",
                assertThrows(ReadException.class, () -> s.fromBase64("\"not base64!\"", 1)).getMessage());
        // Per its message, this text decodes to 8 bytes, while 2 ulongs need 2 × 8 = 16.
        assertEquals("Expected 16 bytes, got 8",
                assertThrows(ReadException.class, () -> s.fromBase64("AQAAAAAAAAA=", 2)).getMessage());
        // Two values were given where 3 were expected, so the count check fails.
        assertEquals("Expected 3 values, got 2",
                assertThrows(ReadException.class, () -> s.fromDecimals("1,2", 3)).getMessage());
        // A part that is not a number is reported with the whole text.
        assertEquals("Unexpected text from the debugger: 1,x",
                assertThrows(ReadException.class, () -> s.fromDecimals("1,x", 2)).getMessage());
    }
}
