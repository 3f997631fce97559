/*
 * Stand-in for the IntelliJ Platform's JavaDebugProcess: the Java debugger behind a debug session.
 * launch makes the session's Java debugger and starts the program under it.
 */
package com.intellij.debugger.engine;

import com.intellij.debugger.impl.DebuggerSession;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.impl.XDebugSessionImpl;

import org.jetbrains.annotations.NotNull;

/** A session's Java debugger. */
public final class JavaDebugProcess extends XDebugProcess {

    private final DebuggerSession debuggerSession;

    private JavaDebugProcess(@NotNull XDebugSessionImpl session, @NotNull DebugProcessImpl process) {
        super(session);
        this.debuggerSession = new DebuggerSession(process);
    }

    /**
     * Starts {@code mainClass} from {@code classpath} under the debugger of {@code session}, which
     * pauses on every entry to {@code breakMethod} of {@code breakClass}.
     */
    public static @NotNull JavaDebugProcess launch(@NotNull XDebugSessionImpl session, @NotNull String classpath,
                                                   @NotNull String mainClass, @NotNull String breakClass,
                                                   @NotNull String breakMethod) throws Exception {
        DebugProcessImpl process = new DebugProcessImpl(session);
        JavaDebugProcess debugProcess = new JavaDebugProcess(session, process);
        session.setDebugProcess(debugProcess);
        process.launch(classpath, mainClass, breakClass, breakMethod);
        return debugProcess;
    }

    public @NotNull DebuggerSession getDebuggerSession() {
        return debuggerSession;
    }

    @Override
    public void resume() {
        debuggerSession.getProcess().resume();
    }

    @Override
    public void stop() {
        debuggerSession.getProcess().stop();
    }
}
