/*
 * Stand-in for a Rider stack frame: a C# frame holding named values, and watches whose
 * expressions are shown with their values. Its evaluator computes from these values.
 */
package standin.rider;

import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A C# frame. */
public final class CSharpFrame extends XStackFrame {

    /** A watch: its expression, and the type and value it shows. */
    record Watch(@NotNull String expression, @NotNull String type, @Nullable Object value) {
    }

    private final XDebugSession session;
    private final String method;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, String> types = new LinkedHashMap<>();
    private final Map<String, Watch> watches = new LinkedHashMap<>();

    CSharpFrame(@NotNull XDebugSession session, @NotNull String method) {
        this.session = session;
        this.method = method;
    }

    /** Declares a local of C# type {@code type}. */
    void local(@NotNull String name, @NotNull String type, @Nullable Object value) {
        values.put(name, value);
        types.put(name, type);
    }

    void watch(@NotNull String name, @NotNull Watch watch) {
        watches.put(name, watch);
    }

    /** Whether {@code name} is a local of this frame. */
    boolean has(@NotNull String name) {
        return values.containsKey(name);
    }

    @Nullable Object value(@NotNull String name) {
        return values.get(name);
    }

    /** Whether the program is paused, so that the frame can be evaluated in. */
    boolean paused() {
        return session.isSuspended();
    }

    @Override
    public @NotNull XDebuggerEvaluator getEvaluator() {
        return new CSharpEvaluator(this);
    }

    @Override
    public void computeChildren(@NotNull XCompositeNode node) {
        XValueChildrenList children = new XValueChildrenList();
        values.forEach((name, value) -> children.add(name, new CSharpValue(value, types.get(name), name)));
        watches.forEach((name, w) -> children.add(name, new CSharpValue(w.value(), w.type(), w.expression())));
        node.addChildren(children, true);
    }

    @Override
    public String toString() {
        return method;
    }
}
