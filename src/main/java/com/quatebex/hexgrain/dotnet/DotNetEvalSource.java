/*
 * Supplies the element values of a C# array or byte segment by evaluating read expressions in a
 * stack frame. read splits a request into chunks of at most MAX_BYTES_PER_EVALUATION bytes. For
 * each chunk, readRange builds candidate expressions with strategies and tries them, starting from
 * the one that last worked for the element type. It then fetches the untruncated string result
 * through Evaluation. That text is decoded, as base64 bytes or as comma-separated decimals, into
 * longs masked to the element width. WORKING is shared by every instance and guarded by its own
 * lock.
 */
package com.quatebex.hexgrain.dotnet;

import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.quatebex.hexgrain.core.CopyFormat;
import com.quatebex.hexgrain.core.ElementSource;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.ReadException;
import com.quatebex.hexgrain.debug.Evaluation;
import com.quatebex.hexgrain.settings.HexgrainSettings;
import com.quatebex.hexgrain.support.Shape;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Evaluate-in-frame reads of a C# array.
 *
 * <p>Each chunk is read by evaluating an expression, preferably one that returns the chunk's bytes
 * as {@code Convert.ToBase64String(...)} text. Several expressions are tried in order, and the one
 * that worked is remembered per element type.
 */
record DotNetEvalSource(
    @NotNull XStackFrame frame,
    @NotNull String expression,
    @NotNull Shape shape,
    long length)
    implements ElementSource {

  /** The most bytes read by a single evaluation. */
  static final int MAX_BYTES_PER_EVALUATION = 48 * 1024;

  /** Element type → index of the strategy that last read successfully. */
  private static final Map<ElementType, Integer> WORKING = new EnumMap<>(ElementType.class);

  @Override
  public @NotNull ElementType type() {
    return shape.type();
  }

  @Override
  public long @NotNull [] read(long index, int count) throws ReadException {
    // Also rejects ranges running past the end. A count of zero returns an empty array without
    // evaluating anything.
    if (index < 0 || count < 0 || index + count > length)
      throw new ReadException(
          "Range " + index + "+" + count + " is outside the array (" + length + ")");
    long[] out = new long[count];
    int size = shape.type().size();
    // Four-byte ints give 12288 elements per evaluation, so a request for 30000 ints takes chunks
    // of 12288, 12288 and 5424.
    int perCall = Math.max(1, MAX_BYTES_PER_EVALUATION / size);
    // The limit applies to each await separately, so a single chunk can take several times the
    // limit.
    long limit = HexgrainSettings.getInstance().readLimitMillis();
    for (int done = 0; done < count; ) {
      int n = Math.min(perCall, count - done);
      long[] part = readRange(index + done, n, limit);
      System.arraycopy(part, 0, out, done, n);
      done += n;
    }
    return out;
  }

  /** The expressions that return the elements of a range, in the order worth trying. */
  static @NotNull List<Strategy> strategies(
      @NotNull Shape shape, @NotNull String e, long start, int count) {
    List<Strategy> out = new ArrayList<>();
    // Segment reads add the segment's Offset, so start is relative to the segment. Base64 over the
    // backing array is the only strategy for a segment.
    if (shape.kind() == Shape.Kind.ARRAY_SEGMENT) {
      out.add(
          new Strategy(
              "System.Convert.ToBase64String((" + e + ").Array, (" + e + ").Offset + " + start
                  + ", " + count + ")",
              true));
      return out;
    }
    ElementType t = shape.type();
    // A byte[] goes straight to ToBase64String and needs no reinterpretation, so it has one
    // strategy.
    if (t == ElementType.CS_BYTE) {
      out.add(
          new Strategy("System.Convert.ToBase64String(" + e + ", " + start + ", " + count + ")",
              true));
      return out;
    }
    String cs = csType(t);
    // Casting through object lets an sbyte[] be passed where ToBase64String expects a byte[].
    if (t == ElementType.CS_SBYTE)
      out.add(
          new Strategy(
              "System.Convert.ToBase64String((byte[])(object)(" + e + "), " + start + ", " + count
                  + ")",
              true));
    // MemoryMarshal.AsBytes views the elements as raw bytes in memory order, and fromBase64
    // decodes them with CopyFormat.byteOrder.
    out.add(
        new Strategy(
            "System.Convert.ToBase64String(System.Runtime.InteropServices.MemoryMarshal.AsBytes("
                + "new System.ReadOnlySpan<" + cs + ">(" + e + ", " + start + ", " + count
                + ")).ToArray())",
            true));
    // The last candidate returns decimal text, so ushort values 1 and 65535 arrive as "1,65535".
    out.add(
        new Strategy(
            "string.Join(\",\", new System.ArraySegment<" + cs + ">(" + e + ", " + start + ", "
                + count + "))",
            false));
    return out;
  }

  private long[] readRange(long start, int n, long limit) throws ReadException {
    List<Strategy> candidates = strategies(shape, expression, start, n);
    String lastError;
    int k;
    synchronized (WORKING) {
      // Starts from the remembered strategy, clamped because byte arrays and segments share
      // CS_BYTE but each have only one candidate. Candidates before k are not tried in this call.
      k = Math.min(WORKING.getOrDefault(shape.type(), 0), candidates.size() - 1);
      lastError = null;
    }
    for (; k < candidates.size(); k++) {
      Strategy s = candidates.get(k);
      // A timeout or interruption throws at once. Only an error the debugger reports falls through
      // to the next candidate.
      Evaluation.Result r =
          Evaluation.await(
              Evaluation.evaluate(frame, s.text(), EvaluationMode.EXPRESSION),
              limit,
              "Reading " + n + " elements at index " + start);
      if (r.error() != null || r.value() == null) {
        // The message is kept so the final exception can say why the last candidate failed.
        lastError = r.error() != null ? r.error() : "no value";
        continue;
      }
      // The full string, not the presentation, which may be truncated.
      Evaluation.Presented p =
          Evaluation.await(Evaluation.present(r.value()), limit, "Reading the result");
      String text = Evaluation.await(Evaluation.fullString(p), limit, "Reading the full result");
      // A decoding failure throws right away and leaves WORKING unchanged.
      long[] values = s.base64() ? fromBase64(text, n) : fromDecimals(text, n);
      synchronized (WORKING) {
        // The choice is remembered for every source of this element type, so later chunks skip
        // candidates that failed.
        WORKING.put(shape.type(), k);
      }
      return values;
    }
    throw new ReadException(
        "The debugger could not evaluate a read of this " + shape.typeName() + ": " + lastError);
  }

  /**
   * One way to obtain a range's elements.
   *
   * @param base64 whether the text is {@code Convert.ToBase64String} output over the range's bytes,
   *     as opposed to comma-separated decimal values.
   */
  record Strategy(@NotNull String text, boolean base64) {}

  /** Decode {@code n} elements of bytes base64-encoded by Convert.ToBase64String. */
  long[] fromBase64(@NotNull String text, int n) throws ReadException {
    byte[] bytes;
    try {
      bytes = Base64.getDecoder().decode(unquote(text));
    } catch (IllegalArgumentException e) {
      throw new ReadException("Unexpected text from the debugger: " + abbreviate(text));
    }
    int size = shape.type().size();
    // For example, 100 ints must decode to exactly 400 bytes.
    if (bytes.length != (long) n * size)
      throw new ReadException("Expected " + ((long) n * size) + " bytes, got " + bytes.length);
    ByteBuffer buf = ByteBuffer.wrap(bytes).order(CopyFormat.byteOrder(shape.type()));
    long mask = shape.type().mask();
    long[] out = new long[n];
    for (int i = 0; i < n; i++) {
      long v =
          switch (size) {
            case 1 -> buf.get();
            case 2 -> buf.getShort();
            case 4 -> buf.getInt();
            default -> buf.getLong();
          };
      // The sign-extended read is ANDed with the type's mask; with a mask of 0xFF, a byte read as
      // -1 becomes 255.
      out[i] = v & mask;
    }
    return out;
  }

  /** Decode {@code n} decimal values joined by {@code ","}. */
  long[] fromDecimals(@NotNull String text, int n) throws ReadException {
    String t = unquote(text);
    // Empty text gives zero parts, so it is accepted only when n is 0.
    String[] parts = t.isEmpty() ? new String[0] : t.split(",");
    if (parts.length != n)
      throw new ReadException("Expected " + n + " values, got " + parts.length);
    long[] out = new long[n];
    long mask = shape.type().mask();
    try {
      // BigInteger accepts ulong values above Long.MAX_VALUE: 18446744073709551615 keeps its low
      // 64 bits as -1 before masking.
      for (int i = 0; i < n; i++) out[i] = new BigInteger(parts[i].trim()).longValue() & mask;
    } catch (NumberFormatException e) {
      throw new ReadException("Unexpected text from the debugger: " + abbreviate(text));
    }
    return out;
  }

  private static String unquote(String s) {
    String t = s.trim();
    // Strips only one enclosing pair of double quotes and leaves anything inside, escapes
    // included, unchanged.
    if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1);
    return t;
  }

  private static String abbreviate(String s) {
    // Error messages quote at most 80 characters of the debugger's text, followed by an ellipsis.
    return s.length() > 80 ? s.substring(0, 80) + "…" : s;
  }

  /** The C# spelling of a scalar type. */
  static @NotNull String csType(@NotNull ElementType t) {
    // Each JAVA_ type maps to the C# type of the same width, with JAVA_CHAR mapping to ushort.
    return switch (t) {
      case CS_BYTE, JAVA_BYTE -> "byte";
      case CS_SBYTE -> "sbyte";
      case CS_SHORT, JAVA_SHORT -> "short";
      case CS_USHORT, JAVA_CHAR -> "ushort";
      case CS_INT, JAVA_INT -> "int";
      case CS_UINT -> "uint";
      case CS_LONG, JAVA_LONG -> "long";
      case CS_ULONG -> "ulong";
    };
  }
}
