/*
 * Wraps the debugger's callback-based evaluation and value presentation in CompletableFutures so
 * callers can chain or block on them. evaluate yields a Result holding either an XValue or an
 * error message. present asks that value for its tree presentation through a capturing node, and
 * fullString then gets the untruncated text of a string value. await blocks on any of these with a
 * time limit and turns every failure into a ReadException. isPlain and isLocalName check
 * expression text beforehand, to decide whether a read by name is possible.
 */
package com.quatebex.hexgrain.debug;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.evaluation.EvaluationMode;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import com.quatebex.hexgrain.core.ReadException;

import java.awt.Font;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates expressions in the selected frame and reads their results.
 *
 * <p>Evaluation is asynchronous, so the results are returned as {@link CompletableFuture}s.
 */
public final class Evaluation {

  private Evaluation() {}

  /**
   * Whether {@code expression} is a plain name, or a chain of {@code .field} and {@code [index]}
   * accesses from one, with no calls or assignments.
   */
  public static boolean isPlain(@Nullable String expression) {
    // The regex accepts a leading identifier, which may start with @, followed by any number of
    // .name or [digits] steps with optional spaces around them. For example, "buf . data [ 3 ]"
    // passes, while "a[i]" fails because an index must be digits. Text containing a parenthesis or
    // an equals sign is rejected outright.
    return expression != null && PLAIN.matcher(expression).matches() && !expression.contains("(")
        && !expression.contains("=");
  }

  /** Whether {@code expression} is exactly one identifier. */
  public static boolean isLocalName(@Nullable String expression) {
    // The text is trimmed before matching, so " count " counts as one identifier, while "a.b" and
    // "@x" do not.
    return expression != null && expression.trim().matches("[A-Za-z_$][\\w$]*");
  }

  private static final Pattern PLAIN =
      Pattern.compile(
          "\\s*[A-Za-z_$@][\\w$]*(\\s*\\.\\s*[A-Za-z_$][\\w$]*|\\s*\\[\\s*\\d+\\s*])*\\s*");

  /** The outcome of evaluating: the value, or the error the debugger reported. */
  public record Result(@Nullable XValue value, @Nullable String error) {}

  /** Evaluate {@code text} in {@code frame}. */
  public static @NotNull CompletableFuture<Result> evaluate(
      @NotNull XStackFrame frame, @NotNull String text, @NotNull EvaluationMode mode) {
    // The future is always completed with a Result and never exceptionally, so a debugger error
    // reaches the caller as data rather than as an ExecutionException from await.
    CompletableFuture<Result> f = new CompletableFuture<>();
    XDebuggerEvaluator evaluator = frame.getEvaluator();
    if (evaluator == null) {
      f.complete(new Result(null, "This frame cannot evaluate expressions"));
      return f;
    }
    // The expression is created with no language and no custom info, in the mode the caller gives.
    XExpression expression = XDebuggerUtil.getInstance().createExpression(text, null, null, mode);
    // The evaluation is anchored at the frame's source position. Either callback completes the
    // future, and any later completion is ignored.
    evaluator.evaluate(
        expression,
        new XDebuggerEvaluator.XEvaluationCallback() {
          @Override
          public void evaluated(@NotNull XValue result) {
            f.complete(new Result(result, null));
          }

          @Override
          public void errorOccurred(@NotNull String errorMessage) {
            f.complete(new Result(null, errorMessage));
          }
        },
        frame.getSourcePosition());
    return f;
  }

  /**
   * Wait for an evaluation-shaped future, turning a timeout, an interruption or a debugger error
   * into a {@link ReadException}.
   */
  public static <T> T await(@NotNull CompletableFuture<T> f, long millis, @NotNull String what)
      throws ReadException {
    try {
      // Blocks the calling thread for at most millis milliseconds.
      return f.get(millis, TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      // Cancelling marks the future done, so the isObsolete checks in CapturingNode and in
      // fullString's callback start returning true.
      f.cancel(true);
      // Milliseconds are rounded to whole seconds for the message: 2500 shows as "3 s", and
      // anything under 500 shows as "0 s".
      throw new ReadException(what + " took longer than " + Math.round(millis / 1000.0) + " s");
    } catch (InterruptedException e) {
      // Restores the interrupt flag that get cleared, so callers further up still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new ReadException(what + " was interrupted");
    } catch (ExecutionException e) {
      Throwable c = e.getCause();
      // A ReadException raised inside the future, such as those from fullString, is rethrown
      // unchanged rather than wrapped, so its message is kept.
      if (c instanceof ReadException r) throw r;
      throw new ReadException(what + " failed: "
          + (c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName()), c);
    }
  }

  /**
   * What a value looks like, along with what is needed to obtain the rest of a string value when
   * the displayed part is cut.
   */
  public record Presented(
      @Nullable String type,
      @NotNull String value,
      @Nullable String stringValue,
      @Nullable XFullValueEvaluator fullValue,
      boolean hasChildren) {}

  /** Ask a value what it looks like, as the watches tree would. */
  public static @NotNull CompletableFuture<Presented> present(@NotNull XValue value) {
    CompletableFuture<Presented> f = new CompletableFuture<>();
    // The node completes f from whichever setPresentation overload the value calls.
    CapturingNode node = new CapturingNode(f);
    value.computePresentation(node, XValuePlace.TREE);
    return f;
  }

  /**
   * The whole of a string value: through the full value evaluator when there is one, otherwise the
   * string part of the presentation.
   */
  public static @NotNull CompletableFuture<String> fullString(@NotNull Presented p) {
    CompletableFuture<String> f = new CompletableFuture<>();
    // Without a full value evaluator, the presentation is taken as complete. Only text that was
    // rendered as a string counts, so a number or object presentation fails with a ReadException.
    if (p.fullValue() == null) {
      if (p.stringValue() != null) f.complete(p.stringValue());
      else f.completeExceptionally(new ReadException("Not a string: " + p.value()));
      return f;
    }
    p.fullValue()
        .startEvaluation(
            new XFullValueEvaluator.XFullValueEvaluationCallback() {
              @Override
              public void evaluated(@NotNull String fullValue) {
                // Both overloads complete with the text; the font is ignored.
                f.complete(fullValue);
              }

              @Override
              public void evaluated(@NotNull String fullValue, @Nullable Font font) {
                f.complete(fullValue);
              }

              @Override
              public void errorOccurred(@NotNull String errorMessage) {
                f.completeExceptionally(new ReadException(errorMessage));
              }

              @Override
              public boolean isObsolete() {
                // Once the future is done, whether completed or cancelled by await's timeout, the
                // evaluator is told its result is no longer wanted.
                return f.isDone();
              }
            });
    return f;
  }

  /** Records what the session reports about a value. */
  private static final class CapturingNode implements XValueNode {
    private final CompletableFuture<Presented> future;
    /**
     * Volatile because setFullValueEvaluator and the delayed completion in setPresentation may run
     * on different threads.
     */
    private volatile XFullValueEvaluator full;

    CapturingNode(CompletableFuture<Presented> future) {
      this.future = future;
    }

    @Override
    public void setPresentation(
        @Nullable Icon icon, @Nullable String type, @NotNull String value, boolean hasChildren) {
      // This overload has no separate string part, so stringValue is null. fullString then
      // succeeds only if a full value evaluator was already set.
      future.complete(new Presented(type, value, null, full, hasChildren));
    }

    @Override
    public void setPresentation(
        @Nullable Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren) {
      StringBuilder text = new StringBuilder();
      StringBuilder string = new StringBuilder();
      // A one-element array lets the anonymous renderer set the flag, since a local boolean cannot
      // be assigned from inside it.
      boolean[] isString = {false};
      presentation.renderValue(
          new XValuePresentation.XValueTextRenderer() {
            @Override
            public void renderValue(@NotNull String v) {
              text.append(v);
            }

            @Override
            public void renderStringValue(@NotNull String v) {
              // String parts go into both builders, so when a presentation mixes quoted and other
              // parts, stringValue holds only the quoted pieces.
              isString[0] = true;
              string.append(v);
              text.append(v);
            }

            @Override
            public void renderNumericValue(@NotNull String v) {
              text.append(v);
            }

            @Override
            public void renderKeywordValue(@NotNull String v) {
              text.append(v);
            }

            @Override
            public void renderValue(@NotNull String v, @NotNull TextAttributesKey key) {
              text.append(v);
            }

            @Override
            public void renderStringValue(
                @NotNull String v, @Nullable String additionalSpecialCharsToHighlight, int maxLength) {
              isString[0] = true;
              string.append(v);
              text.append(v);
            }

            @Override
            public void renderComment(@NotNull String comment) {}

            @Override
            public void renderSpecialSymbol(@NotNull String symbol) {
              text.append(symbol);
            }

            @Override
            public void renderError(@NotNull String error) {
              text.append(error);
            }
          });
      // The full value evaluator may be reported after the presentation; when it has not arrived
      // yet, wait briefly before completing so it can be included.
      CompletableFuture.delayedExecutor(full == null ? 50 : 0, TimeUnit.MILLISECONDS)
          .execute(
              () ->
                  future.complete(
                      new Presented(
                          presentation.getType(),
                          text.toString(),
                          isString[0] ? string.toString() : null,
                          full,
                          hasChildren)));
    }

    @Override
    public void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator) {
      // The delayed completion in setPresentation reads this field when it runs, so an evaluator
      // reported within the wait is included in the result.
      this.full = fullValueEvaluator;
    }

    @Override
    public boolean isObsolete() {
      // Tells the debugger to stop reporting once a presentation has been captured or the wait has
      // been cancelled.
      return future.isDone();
    }
  }
}
