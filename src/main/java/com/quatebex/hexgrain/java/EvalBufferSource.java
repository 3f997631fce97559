/*
 * Reads the bytes of an off-heap buffer by building a Java or Kotlin code fragment, evaluating it
 * in the paused frame, and passing the resulting byte array to JdiArraySource, which turns each
 * byte into a long. Indexes given to read are relative to start, which is added before the
 * fragment is built. Each evaluation is bounded by the read limit taken from the settings.
 */
package com.quatebex.hexgrain.java;

import com.intellij.debugger.engine.JavaValue;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.quatebex.hexgrain.core.ElementSource;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.ReadException;
import com.quatebex.hexgrain.debug.Evaluation;
import com.quatebex.hexgrain.settings.HexgrainSettings;
import com.sun.jdi.ArrayReference;

import org.jetbrains.annotations.NotNull;

/**
 * A direct {@code ByteBuffer} has no {@code hb} array; its bytes live off-heap. Each
 * read evaluates a code fragment in the frame that copies the requested bytes into a
 * new byte array, and reads that array.
 */
record EvalBufferSource(@NotNull XStackFrame frame, @NotNull String expression, int start, long length)
        implements ElementSource {

    @Override
    public @NotNull ElementType type() {
        return ElementType.JAVA_BYTE;
    }

    /**
     * Works on a duplicate so the debuggee's own position and limit stay untouched. clear resets
     * the copy to position 0 and limit = capacity, so position(from) is accepted for any offset
     * within capacity, and get fills exactly count bytes. For example, expression "buf", from 16
     * and count 4 copy buffer bytes 16 to 19. The last line of either form is the fragment's
     * value.
     */
    static @NotNull String fragment(@NotNull String expression, long from, int count, boolean kotlin) {
        if (kotlin) {
            return "val hexgrainCopy = (" + expression + ")!!.duplicate()\n"
                    + "hexgrainCopy.clear()\n"
                    + "hexgrainCopy.position(" + from + ")\n"
                    + "val hexgrainBytes = ByteArray(" + count + ")\n"
                    + "hexgrainCopy.get(hexgrainBytes)\n"
                    + "hexgrainBytes";
        }
        return "java.nio.ByteBuffer hexgrainCopy = (" + expression + ").duplicate();\n"
                + "hexgrainCopy.clear();\n"
                + "hexgrainCopy.position(" + from + ");\n"
                + "byte[] hexgrainBytes = new byte[" + count + "];\n"
                + "hexgrainCopy.get(hexgrainBytes);\n"
                + "hexgrainBytes";
    }

    @Override
    public long @NotNull [] read(long index, int count) throws ReadException {
        // The range must lie inside length. For example, with length 10, index 8 and count 3 the
        // end is 11, so the read is rejected before anything is evaluated.
        if (index < 0 || count < 0 || index + count > length) {
            throw new ReadException("Range " + index + "+" + count
                    + " is outside the buffer (" + length + ")");
        }
        if (count == 0) {
            return new long[0];
        }
        long limit = HexgrainSettings.getInstance().readLimitMillis();
        // Kotlin source needs the Kotlin form of the fragment, so the frame's language decides
        // which text is built.
        Evaluation.Result r = Evaluation.await(
                Evaluation.evaluate(frame, fragment(expression, start + index, count,
                        JavaArraySupport.isKotlinFrame(frame)), EvaluationMode.CODE_FRAGMENT),
                limit, "Copying " + count + " bytes of the direct buffer");
        // An evaluator error, a non-JVM result, or a result that is not an array all end the read
        // with one ReadException.
        if (r.error() != null || !(r.value() instanceof JavaValue jv)
                || !(jv.getDescriptor().getValue() instanceof ArrayReference copy)) {
            throw new ReadException("Could not copy bytes from the direct buffer: "
                    + (r.error() != null ? r.error() : "no array returned"));
        }
        // The copy holds exactly the requested bytes from its index 0, so the wrapping source
        // starts at 0 with length count. It has no pause, so no resumed check is made on it.
        return new JdiArraySource(jv.getEvaluationContext().getDebugProcess(), copy,
                ElementType.JAVA_BYTE, 0, count, null).read(0, count);
    }
}
