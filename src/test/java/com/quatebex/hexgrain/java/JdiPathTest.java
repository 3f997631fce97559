/*
 * JdiPath: its grammar, and each outcome of a walk through the paused example frame.
 */
package com.quatebex.hexgrain.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intellij.debugger.engine.JavaStackFrame;
import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.quatebex.hexgrain.ExampleSession;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ByteValue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks that JdiPath.parse accepts only variable names, field steps, non-negative literal indexes
 * and discarded casts, and returns null for anything else. It then walks paths through the paused
 * Java example frame and checks each of the three outcomes of read. Found carries a JDI value,
 * which may be null. NotHere covers a missing variable, a null on the way or an index past the
 * end. NotAPath covers a path that cannot name a value at all.
 */
class JdiPathTest {

    @Test
    void grammarTakesNamesFieldsIndexesAndCastsOnly() {
        // Spaces and the leading cast are dropped. A field step has index -1, and an index step
        // has a null name.
        JdiPath.Path p = JdiPath.parse(" (java.nio.ByteBuffer) holder . data [ 3 ] ");
        assertEquals("holder", p.root());
        assertEquals(List.of(new JdiPath.Step("data", -1), new JdiPath.Step(null, 3)), p.steps());
        assertEquals(List.of(new JdiPath.Step("b", -1)), JdiPath.parse("(a).b").steps());
        // A cast inside parentheses is dropped along with them, leaving only the index step.
        assertEquals(List.of(new JdiPath.Step(null, 0)), JdiPath.parse("((int[]) a)[0]").steps());
        assertNull(JdiPath.parse("a b"));
        assertNull(JdiPath.parse("a[i]"));
        // A negative index, an index too large for an int, a call and an unclosed parenthesis all
        // give null rather than a path.
        assertNull(JdiPath.parse("a[-1]"));
        assertNull(JdiPath.parse("a[99999999999]"));
        assertNull(JdiPath.parse("f(x)"));
        assertNull(JdiPath.parse("(a"));
    }

    @Test
    void walkThroughThePausedFrame() throws Exception {
        try (ExampleSession ex = ExampleSession.java()) {
            // Unwraps the JDI frame proxy that read walks.
            StackFrameProxyImpl frame = ((JavaStackFrame) ex.session.getCurrentStackFrame()).getStackFrameProxy();
            JdiPath.Found found = assertInstanceOf(JdiPath.Found.class, JdiPath.read(frame, "text[1]"));
            assertEquals('e', ((ByteValue) found.value()).value());
            assertInstanceOf(ArrayReference.class,
                    assertInstanceOf(JdiPath.Found.class, JdiPath.read(frame, "heap.hb")).value());
            // A variable that holds null is still Found, with a null value. It becomes NotHere
            // only when a later step has to go through it.
            assertNull(assertInstanceOf(JdiPath.Found.class, JdiPath.read(frame, "none")).value());

            assertEquals("there is no variable 'missing' in ExampleProgram.pause",
                    assertInstanceOf(JdiPath.NotHere.class, JdiPath.read(frame, "missing")).reason());
            assertEquals("'none' is null",
                    assertInstanceOf(JdiPath.NotHere.class, JdiPath.read(frame, "none[0]")).reason());
            // The index equals the length, 43, so it is one past the last element.
            assertEquals("'text' has no element 43 (length 43)",
                    assertInstanceOf(JdiPath.NotHere.class, JdiPath.read(frame, "text[43]")).reason());

            // These three are NotAPath rather than NotHere, because the path cannot name a value
            // whatever the frame holds.
            assertEquals("'text' has no field 'length'",
                    assertInstanceOf(JdiPath.NotAPath.class, JdiPath.read(frame, "text.length")).reason());
            assertEquals("'heap.size' is not a field (it may be a property with a getter)",
                    assertInstanceOf(JdiPath.NotAPath.class, JdiPath.read(frame, "heap.size")).reason());
            assertEquals("'label' is not an array",
                    assertInstanceOf(JdiPath.NotAPath.class, JdiPath.read(frame, "label[0]")).reason());
            assertInstanceOf(JdiPath.NotAPath.class, JdiPath.read(frame, "text.clone()"));
        }
    }
}
