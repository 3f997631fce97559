/*
 * The small Java program the start debugs. It pauses again and again in pause, whose locals hold
 * the values to look at: a text byte[], a char[], an int[], a long[], a 100 KB byte[], a null
 * array, a heap and a direct ByteBuffer, and a String. Between pauses it changes some elements and
 * replaces the long[]; main, the caller frame, holds other values.
 */
package example;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** The debugged program. */
public final class ExampleProgram {

    private ExampleProgram() {
    }

    public static void main(String[] args) throws InterruptedException {
        byte[] text = "Hello, Hexgrain! Grüße from the debugger.".getBytes(StandardCharsets.UTF_8);
        char[] chars = "Hex \u263a grain \ud83d\ude00".toCharArray();
        int[] ints = {1, -1, 0x12345678, Integer.MIN_VALUE, 42, 7, 0, 255};
        long[] longs = {1L, -1L, 0x0123456789ABCDEFL, Long.MAX_VALUE};
        byte[] big = new byte[100 * 1024];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        ByteBuffer heap = ByteBuffer.wrap("0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII));
        heap.position(4).limit(12);
        ByteBuffer direct = ByteBuffer.allocateDirect(32);
        for (int i = 0; i < 32; i++) {
            direct.put(i, (byte) (0xA0 + i));
        }
        direct.position(8).limit(24);
        String label = "not an array";
        int[] counts = new int[3];
        for (int round = 1; round <= 20; round++) {
            pause(text, chars, ints, longs, big, null, heap, direct, label);
            Thread.sleep(500);
            text[round % text.length] ^= 0x20;
            ints[round % ints.length] += round;
            big[round * 1000] = (byte) 0xFF;
            heap.put(4 + round % 8, (byte) ('a' + round));
            direct.put(8 + round % 16, (byte) round);
            longs = longs.clone();
            longs[0] = round;
            counts[round % 3]++;
        }
    }

    /** The debugger pauses on entry here; the parameters are the values to look at. */
    static void pause(byte[] text, char[] chars, int[] ints, long[] longs, byte[] big, byte[] none,
                      ByteBuffer heap, ByteBuffer direct, String label) {
    }
}
