/*
 * Stand-in for Rider's debugger: runs a small scripted C# "program" instead of a real one. Its one
 * frame holds a byte[] of text, an sbyte[] with negatives, a ushort[], an int[], a ulong[] with
 * values above long's range, an ArraySegment<byte>, a byte[] that is null until the second step
 * and a string, and a watch whose expression is not a plain name, computed from the int[] at each
 * pause. Resume runs the next step of the script on these values and pauses again a moment later;
 * after the last step the program ends.
 */
package standin.rider;

import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.impl.XDebugSessionImpl;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.LongStream;

import org.jetbrains.annotations.NotNull;

import standin.rider.CSharpValue.CsArray;
import standin.rider.CSharpValue.CsSegment;

/** The Rider stand-in's debugger. */
public final class RiderDebugProcess extends XDebugProcess {

    /** How many times the program pauses. */
    static final int STEPS = 5;

    private final XDebugSessionImpl session;
    private final CSharpFrame frame;
    private final CsArray text;
    private final CsArray numbers;
    private final CsArray packet;
    private int step;

    private RiderDebugProcess(@NotNull XDebugSessionImpl session) {
        super(session);
        this.session = session;
        frame = new CSharpFrame(session, "Program.Inspect(), Program.cs");
        text = bytes("byte", ("Hello from C#! Grüße from the Rider stand-in, in a byte[] long"
                + " enough that Rider cuts its Base64 text.").getBytes(StandardCharsets.UTF_8));
        numbers = new CsArray("int", new long[]{1, 0xFFFFFFFFL, 0x12345678, 0x80000000L, 42, 7});
        packet = bytes("byte", new byte[]{0x10, 0x11, 0x12, 0x13, 'D', 'A', 'T', 'A', '!', '!', 0x20, 0x21});
        frame.local("text", "byte[]", text);
        frame.local("signed", "sbyte[]", bytes("sbyte", new byte[]{-1, -128, 0, 127, 5}));
        frame.local("codes", "ushort[]", new CsArray("ushort", new long[]{1, 0xFFFF, 0x1234}));
        frame.local("numbers", "int[]", numbers);
        frame.local("big", "ulong[]", new CsArray("ulong", new long[]{1, -1L, Long.MIN_VALUE}));
        frame.local("segment", "System.ArraySegment<byte>", new CsSegment(packet, 4, 6));
        frame.local("none", "byte[]", null);
        frame.local("name", "string", "not an array");
    }

    private static CsArray bytes(String element, byte[] bytes) {
        long[] items = new long[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            items[i] = bytes[i] & 0xFF;
        }
        return new CsArray(element, items);
    }

    /** Starts the program under {@code session}: it pauses at once. */
    public static @NotNull RiderDebugProcess start(@NotNull XDebugSessionImpl session) {
        RiderDebugProcess process = new RiderDebugProcess(session);
        session.setDebugProcess(process);
        process.pauseLater();
        return process;
    }

    private void pauseLater() {
        AppExecutorUtil.getAppScheduledExecutorService().schedule(() -> {
            if (step > STEPS) {
                session.stopped();
            } else {
                long[] evens = LongStream.of(numbers.items()).filter(n -> (int) n % 2 == 0).toArray();
                frame.watch("evens", new CSharpFrame.Watch("numbers.Where(n => n % 2 == 0).ToArray()", "int[]",
                        new CsArray("int", evens)));
                session.positionReached(List.of(frame));
            }
        }, 200, TimeUnit.MILLISECONDS);
    }

    /** Runs the next step of the script, then pauses again. */
    @Override
    public void resume() {
        step++;
        text.items()[step % text.items().length] ^= 0x20;
        numbers.items()[step % numbers.items().length] = (numbers.items()[step % numbers.items().length] + step)
                & 0xFFFFFFFFL;
        packet.items()[4 + step % 6]++;
        if (step == 2) {
            frame.local("none", "byte[]", bytes("byte", new byte[]{1, 2, 3}));
        }
        pauseLater();
    }

    @Override
    public void stop() {
        step = STEPS + 1;
        pauseLater();
    }
}
