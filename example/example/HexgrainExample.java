/*
 * The start: runs the stand-in IDE with the plug-in as a user would. The host loads plugin.xml as
 * IntelliJ IDEA (or, with --rider, as Rider), starts a debug session and opens its debugger window:
 * under the Java debugger the session launches ExampleProgram and pauses in its pause method; as
 * Rider it runs the Rider stand-in's scripted C# program.
 */
package example;

import com.intellij.debugger.engine.JavaDebugProcess;
import com.intellij.xdebugger.impl.XDebugSessionImpl;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

import standin.DebuggerWindow;
import standin.PluginLoader;
import standin.rider.RiderDebugProcess;

/** Starts the stand-in IDE with Hexgrain. */
public final class HexgrainExample {

    private HexgrainExample() {
    }

    public static void main(String[] args) throws Exception {
        DebuggerWindow window = open(args.length > 0 && args[0].equals("--rider"));
        SwingUtilities.invokeLater(() -> window.setVisible(true));
    }

    /** Loads the plug-in, starts the session and returns its window, not shown yet. */
    public static @NotNull DebuggerWindow open(boolean rider) throws Exception {
        PluginLoader plugins = PluginLoader.load(rider ? PluginLoader.RIDER : PluginLoader.JAVA);
        XDebugSessionImpl session = new XDebugSessionImpl(() -> "Hexgrain example",
                rider ? "Program.cs" : "ExampleProgram");
        AtomicReference<DebuggerWindow> window = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> window.set(new DebuggerWindow(session, plugins)));
        if (rider) {
            RiderDebugProcess.start(session);
            return window.get();
        }
        String classpath = Path.of(ExampleProgram.class.getProtectionDomain().getCodeSource().getLocation()
                .toURI()).toString();
        JavaDebugProcess.launch(session, classpath, ExampleProgram.class.getName(),
                ExampleProgram.class.getName(), "pause");
        return window.get();
    }
}
