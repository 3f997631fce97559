/*
 * Recognizes C# integral arrays and byte segments from the debugger's type text, then turns a
 * named value into an element source by evaluating expressions in a stack frame. resolve and
 * refresh both lead to resolveIn. It checks that the expression is a plain name path, evaluates a
 * null-guarded length expression off the calling thread, and hands a Resolution to the consumer.
 * That Resolution is a null result, a DotNetEvalSource, or an unavailable reason. refresh reuses
 * the shape of the previous resolution instead of parsing type text again.
 */
package com.quatebex.hexgrain.dotnet;

import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.ReadException;
import com.quatebex.hexgrain.debug.Evaluation;
import com.quatebex.hexgrain.settings.HexgrainSettings;
import com.quatebex.hexgrain.support.ArraySupport;
import com.quatebex.hexgrain.support.Resolution;
import com.quatebex.hexgrain.support.Shape;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * C# arrays of integral element types, and {@code ArraySegment<byte>}.
 *
 * <p>Values are read by evaluating expressions in the selected frame, so only plain expressions
 * (names, fields and array elements) can be read.
 */
public final class DotNetArraySupport implements ArraySupport {

  /** An array type such as {@code byte[]} or {@code System.Byte[]}. */
  private static final Pattern ARRAY =
      Pattern.compile("^\\s*(?:System\\.)?(\\w+)\\s*\\[\\s*]\\s*$");

  /**
   * Only byte segments match, with the element spelled byte, Byte or System.Byte, and optional
   * spaces inside the angle brackets.
   */
  private static final Pattern SEGMENT =
      Pattern.compile(
          "^\\s*(?:System\\.)?ArraySegment\\s*<\\s*(?:System\\.)?(byte|Byte)\\s*>\\s*$");

  @Override
  public @Nullable Shape describe(@NotNull XValue value, @Nullable String typeText) {
    return shapeOf(typeText);
  }

  static @Nullable Shape shapeOf(@Nullable String typeText) {
    if (typeText == null) return null;
    // Braces are removed first, so a type shown as "{byte[]}" parses the same as "byte[]".
    String t = typeText.replace("{", "").replace("}", "").trim();
    Matcher m = ARRAY.matcher(t);
    if (m.matches()) {
      // For "System.Int32[]" the group is "Int32". A null from ElementType.csharp means the
      // element type is not handled, and the shape is then null.
      ElementType e = ElementType.csharp(m.group(1));
      return e == null ? null : new Shape(Shape.Kind.ARRAY, e, e.keyword() + "[]", false);
    }
    if (SEGMENT.matcher(t).matches())
      return new Shape(Shape.Kind.ARRAY_SEGMENT, ElementType.CS_BYTE, "ArraySegment<byte>", false);
    return null;
  }

  @Override
  public void resolve(
      @NotNull XDebugSession session,
      @NotNull XValue value,
      @Nullable String typeText,
      @Nullable String expression,
      boolean wholeCapacity,
      @NotNull Consumer<Resolution> done) {
    XStackFrame frame = session.getCurrentStackFrame();
    Shape shape = shapeOf(typeText);
    // The missing frame is checked first, so it decides the message when both checks fail.
    if (frame == null || shape == null) {
      done.accept(
          Resolution.unavailable(
              frame == null ? "no frame is selected" : "not a supported array"));
      return;
    }
    resolveIn(frame, expression, shape, done);
  }

  @Override
  public void refresh(
      @NotNull XDebugSession session,
      @NotNull XStackFrame frame,
      @Nullable String expression,
      @NotNull Resolution previous,
      boolean wholeCapacity,
      @NotNull Consumer<Resolution> done) {
    // The shape comes from the previous resolution, so refresh needs no type text. A previous
    // resolution without a shape cannot be refreshed.
    Shape shape = previous.shape();
    if (shape == null) {
      done.accept(Resolution.unavailable("it was not read before"));
      return;
    }
    resolveIn(frame, expression, shape, done);
  }

  /** Shared by resolve() and refresh(): reads the length, then builds the source. */
  static void resolveIn(
      XStackFrame frame, @Nullable String expression, Shape shape, Consumer<Resolution> done) {
    // Only names, fields and literal indexes are accepted, because the expression is pasted into
    // every read expression built later and is evaluated again each time.
    if (!Evaluation.isPlain(expression)) {
      done.accept(
          Resolution.unavailable(
              "in Rider, Hexgrain reads values by name: open a variable, a field or an array element,"
                  + " or assign the result to a local variable first"));
      return;
    }
    // isPlain rejects null, so the expression is non-null here.
    String e = expression.trim();
    // Null is folded into -1: for "buf" the expression is "(buf) == null ? -1 : (buf).Length", and
    // a segment counts as null when its Array is.
    String lengthExpr =
        shape.kind() == Shape.Kind.ARRAY_SEGMENT
            ? "(" + e + ").Array == null ? -1 : (" + e + ").Count"
            : "(" + e + ") == null ? -1 : (" + e + ").Length";
    // Runs on a pool thread because number blocks in await, so done is called from that thread
    // rather than the caller's.
    CompletableFuture.runAsync(
        () -> {
          try {
            long limit = HexgrainSettings.getInstance().readLimitMillis();
            String text = number(frame, lengthExpr, limit);
            // number keeps only digits and minus signs; text left empty or malformed throws
            // NumberFormatException, which is reported below.
            long length = Long.parseLong(text);
            if (length < 0) {
              // A negative length means the value was null. The shape is rebuilt with true as its
              // fourth argument.
              done.accept(
                  Resolution.ofNull(
                      new Shape(shape.kind(), shape.type(), shape.typeName(), true)));
              return;
            }
            DotNetEvalSource source = new DotNetEvalSource(frame, e, shape, length);
            // The source covers the whole array, from index 0 up to the length just read. The
            // shape is not null, even when the previous read found null.
            done.accept(Resolution.of(new Shape(shape.kind(), shape.type(), shape.typeName(), false),
                source, 0, length, null));
          } catch (ReadException ex) {
            done.accept(Resolution.unavailable(ex.getMessage()));
          } catch (NumberFormatException ex) {
            done.accept(Resolution.unavailable("unexpected length: " + ex.getMessage()));
          }
        });
  }

  /** Evaluate an expression and read its value as a number, however the debugger spells it. */
  static @NotNull String number(
      @NotNull XStackFrame frame, @NotNull String expression, long limit) throws ReadException {
    Evaluation.Result r =
        Evaluation.await(
            Evaluation.evaluate(frame, expression, EvaluationMode.EXPRESSION),
            limit,
            "Evaluating " + expression);
    if (r.error() != null || r.value() == null)
      throw new ReadException(r.error() != null ? r.error() : "no value");
    Evaluation.Presented p =
        Evaluation.await(
            Evaluation.present(r.value()), limit, "Reading the value of " + expression);
    // Everything except digits and minus signs is stripped, so a presentation of "1,024" becomes
    // "1024" and "-1" stays "-1".
    return p.value().replaceAll("[^0-9-]", "");
  }
}
