/*
 * Stand-in for the IntelliJ Platform's DebugProcessImpl: debugs one Java program through the
 * JDK's JDI. launch starts the program under JDWP with the JDK's launching connector and sets a
 * breakpoint on entry to one method. Each hit is a pause: a new suspend context and the paused
 * thread's frames handed to the session. Resume marks that context resumed and lets the program
 * run, on the manager thread; the program's end closes the manager thread and stops the session.
 */
package com.intellij.debugger.engine;

import com.intellij.debugger.jdi.StackFrameProxyImpl;
import com.intellij.debugger.jdi.ThreadReferenceProxyImpl;
import com.intellij.debugger.engine.managerThread.DebuggerCommand;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/** The Java debugger of one launched program. */
public final class DebugProcessImpl implements DebugProcess {

    private final DebuggerManagerThreadImpl managerThread = new DebuggerManagerThreadImpl();
    private final SuspendManagerImpl suspendManager = new SuspendManagerImpl();
    private final AtomicBoolean ended = new AtomicBoolean();
    /** Objects evaluations made or returned, kept from collection until the program resumes. */
    private final List<ObjectReference> kept = new CopyOnWriteArrayList<>();
    private final XDebugSessionImpl session;
    private VirtualMachine vm;

    DebugProcessImpl(@NotNull XDebugSessionImpl session) {
        this.session = session;
    }

    @Override
    public @NotNull DebuggerManagerThreadImpl getManagerThread() {
        return managerThread;
    }

    public @NotNull SuspendManager getSuspendManager() {
        return suspendManager;
    }

    public @NotNull VirtualMachine getVirtualMachine() {
        return vm;
    }

    /**
     * Starts {@code mainClass} from {@code classpath} under JDWP, pausing on every entry to
     * {@code breakMethod} of {@code breakClass}.
     */
    void launch(@NotNull String classpath, @NotNull String mainClass, @NotNull String breakClass,
                @NotNull String breakMethod) throws Exception {
        LaunchingConnector connector = Bootstrap.virtualMachineManager().defaultConnector();
        Map<String, Connector.Argument> args = connector.defaultArguments();
        args.get("main").setValue(mainClass);
        args.get("options").setValue("-cp \"" + classpath + "\"");
        vm = connector.launch(args);
        copy(vm.process().getInputStream(), System.out);
        copy(vm.process().getErrorStream(), System.err);
        ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
        prepare.addClassFilter(breakClass);
        prepare.enable();
        // The program starts suspended; the event loop resumes it with the VM start event's set.
        Thread events = new Thread(() -> events(breakMethod), "JDI events");
        events.setDaemon(true);
        events.start();
    }

    private static void copy(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            try {
                in.transferTo(out);
            } catch (Exception e) {
                // The program's output ends with the program.
            }
        }, "program output");
        t.setDaemon(true);
        t.start();
    }

    private void events(String breakMethod) {
        try {
            while (true) {
                EventSet set = vm.eventQueue().remove();
                boolean resume = true;
                for (Event e : set) {
                    if (e instanceof ClassPrepareEvent prepared) {
                        for (Method m : prepared.referenceType().methodsByName(breakMethod)) {
                            EventRequest bp = vm.eventRequestManager().createBreakpointRequest(m.location());
                            bp.setSuspendPolicy(EventRequest.SUSPEND_ALL);
                            bp.enable();
                        }
                    } else if (e instanceof BreakpointEvent hit) {
                        paused(hit.thread());
                        resume = false;
                    } else if (e instanceof VMDeathEvent || e instanceof VMDisconnectEvent) {
                        ended();
                        return;
                    }
                }
                if (resume) {
                    set.resume();
                }
            }
        } catch (InterruptedException | VMDisconnectedException e) {
            ended();
        }
    }

    private void paused(ThreadReference thread) {
        suspendManager.paused(new SuspendContextImpl());
        ThreadReferenceProxyImpl proxy = new ThreadReferenceProxyImpl(thread);
        List<XStackFrame> frames = new ArrayList<>();
        try {
            for (int i = 0; i < thread.frameCount(); i++) {
                frames.add(new JavaStackFrame(new StackFrameProxyImpl(proxy, i), this));
            }
        } catch (IncompatibleThreadStateException e) {
            // Not paused after all: no frames to show.
        }
        session.positionReached(frames);
    }

    /** Keeps {@code object} from collection until the program resumes. */
    void keep(@NotNull ObjectReference object) {
        object.disableCollection();
        kept.add(object);
    }

    /** Marks the pause resumed and lets the program run, after the commands queued before. */
    void resume() {
        SuspendContextImpl context = suspendManager.getPausedContext();
        managerThread.invokeCommand(new DebuggerCommand() {
            @Override
            public void action() {
                if (context != null) {
                    context.setResumed();
                }
                for (ObjectReference o : kept) {
                    try {
                        o.enableCollection();
                    } catch (RuntimeException e) {
                        // Already collected or the program ended: nothing left to release.
                    }
                }
                kept.clear();
                vm.resume();
            }

            @Override
            public void commandCancelled() {
            }
        });
    }

    /** Ends the program. */
    void stop() {
        try {
            vm.exit(1);
        } catch (VMDisconnectedException e) {
            ended();
        }
    }

    private void ended() {
        if (ended.compareAndSet(false, true)) {
            managerThread.close();
            session.stopped();
        }
    }
}
