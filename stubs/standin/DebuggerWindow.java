/*
 * Stand-in for the IDE's debugger window: one plain window over a debug session. It lists the
 * paused thread's Frames and the selected frame's Variables; right-clicking a variable offers the
 * actions of group XDebugger.ValueGroup that update leaves visible. The session's tabs fill the
 * right side, and Resume, Stop and Settings (a dialog over the configurables, with OK, Cancel and
 * Apply) sit above. Closing the window stops the program and exits the host.
 */
package standin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.impl.XDebugSessionImpl;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/** The debugger window of one session. */
public final class DebuggerWindow extends JFrame {

    /** The group whose actions the Variables' menu shows. */
    public static final String VALUE_GROUP = "XDebugger.ValueGroup";

    private final XDebugSessionImpl session;
    private final PluginLoader plugins;
    private final Disposable lifetime = Disposer.newDisposable();
    private final DefaultListModel<XStackFrame> frames = new DefaultListModel<>();
    private final JList<XStackFrame> frameList = new JList<>(frames);
    private final DefaultListModel<XValueNodeImpl> variables = new DefaultListModel<>();
    private final JList<XValueNodeImpl> variableList = new JList<>(variables);
    private final JButton resume = new JButton("Resume");
    private final JButton stop = new JButton("Stop");
    private final JLabel status = new JLabel("Starting the program…");
    private boolean filling;

    /** Makes the window; it follows the session from here on. Call on the event thread. */
    public DebuggerWindow(@NotNull XDebugSessionImpl session, @NotNull PluginLoader plugins) {
        super("Debug: " + session.getSessionName());
        this.session = session;
        this.plugins = plugins;

        JButton settings = new JButton("Settings");
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        toolbar.add(resume);
        toolbar.add(stop);
        toolbar.add(settings);
        resume.setEnabled(false);
        resume.addActionListener(e -> session.resume());
        stop.addActionListener(e -> session.stop());
        settings.addActionListener(e -> settingsDialog().setVisible(true));

        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, titled("Frames", frameList),
                titled("Variables", variableList));
        left.setResizeWeight(0.3);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, session.getUI().getComponent());
        main.setResizeWeight(0.3);
        main.setDividerLocation(360);
        status.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        add(toolbar, BorderLayout.NORTH);
        add(main, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        setSize(1200, 760);

        frameList.addListSelectionListener(e -> {
            XStackFrame f = frameList.getSelectedValue();
            if (!filling && !e.getValueIsAdjusting() && f != null) {
                session.setCurrentStackFrame(f);
            }
        });
        variableList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
        });
        session.addSessionListener(new XDebugSessionListener() {
            @Override
            public void sessionPaused() {
                SwingUtilities.invokeLater(DebuggerWindow.this::paused);
            }

            @Override
            public void stackFrameChanged() {
                SwingUtilities.invokeLater(DebuggerWindow.this::showVariables);
            }

            @Override
            public void sessionResumed() {
                SwingUtilities.invokeLater(() -> clear("The program is running."));
            }

            @Override
            public void sessionStopped() {
                SwingUtilities.invokeLater(() -> {
                    clear("The program has ended.");
                    stop.setEnabled(false);
                });
            }
        }, lifetime);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    private static JComponent titled(String title, JComponent content) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(" " + title), BorderLayout.NORTH);
        p.add(new JScrollPane(content), BorderLayout.CENTER);
        return p;
    }

    private void paused() {
        filling = true;
        frames.clear();
        session.getFrames().forEach(frames::addElement);
        frameList.setSelectedValue(session.getCurrentStackFrame(), true);
        filling = false;
        showVariables();
        resume.setEnabled(true);
        status.setText("Paused at " + session.getCurrentStackFrame() + ".");
    }

    private void showVariables() {
        variables.clear();
        XStackFrame frame = session.getCurrentStackFrame();
        if (frame != null) {
            frame.computeChildren((children, last) -> {
                for (int i = 0; i < children.size(); i++) {
                    variables.addElement(new XValueNodeImpl(children.getName(i), children.getValue(i)));
                }
            });
        }
    }

    private void clear(String text) {
        frames.clear();
        variables.clear();
        resume.setEnabled(false);
        status.setText(text);
    }

    private void popup(MouseEvent e) {
        int row = variableList.locationToIndex(e.getPoint());
        if (!e.isPopupTrigger() || row < 0) {
            return;
        }
        variableList.setSelectedIndex(row);
        XValueNodeImpl node = variables.get(row);
        JPopupMenu menu = new JPopupMenu();
        for (AnAction a : menuFor(node)) {
            JMenuItem item = new JMenuItem(a.getTemplatePresentation().getText());
            item.addActionListener(x -> perform(a, node));
            menu.add(item);
        }
        if (menu.getComponentCount() > 0) {
            menu.show(variableList, e.getX(), e.getY());
        }
    }

    /** The rows of the Variables view. */
    public @NotNull List<XValueNodeImpl> variables() {
        return Collections.list(variables.elements());
    }

    /** The Variables row named {@code name}. */
    public @NotNull XValueNodeImpl variable(@NotNull String name) {
        return variables().stream().filter(n -> name.equals(n.getName())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No variable " + name));
    }

    /** Selects the frame at {@code index} of the Frames list, as a click on it does. */
    public void selectFrame(int index) {
        frameList.setSelectedIndex(index);
    }

    /** The actions the right-click menu of {@code node} shows: those that update leaves visible. */
    public @NotNull List<AnAction> menuFor(@NotNull XValueNodeImpl node) {
        List<AnAction> visible = new ArrayList<>();
        for (AnAction a : plugins.group(VALUE_GROUP)) {
            AnActionEvent e = event(a, node);
            if (a.getActionUpdateThread() == ActionUpdateThread.BGT) {
                CompletableFuture.runAsync(() -> a.update(e), AppExecutorUtil.getAppExecutorService()).join();
            } else {
                a.update(e);
            }
            if (e.getPresentation().isVisible()) {
                visible.add(a);
            }
        }
        return visible;
    }

    /** Runs {@code action} on {@code node}, as choosing it in the menu does. */
    public void perform(@NotNull AnAction action, @NotNull XValueNodeImpl node) {
        action.actionPerformed(event(action, node));
    }

    private AnActionEvent event(AnAction action, XValueNodeImpl node) {
        DataContext context = new DataContext() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T getData(@NotNull DataKey<T> key) {
                // Only the selected row, the session and its project are answered; every other key
                // gives null here, while the IDE's own debugger data context answers many more
                // keys, so an action that needs another key finds nothing in this window.
                Object data = key == XDebuggerTreeActionBase.SELECTED_NODE ? node
                        : key == XDebugSession.DATA_KEY ? session
                        : key == CommonDataKeys.PROJECT ? session.getProject() : null;
                return (T) data;
            }
        };
        return new AnActionEvent(context, new Presentation(action.getTemplatePresentation().getText()));
    }

    /** The Settings dialog over the plug-ins' configurables, each page made afresh. */
    public @NotNull JDialog settingsDialog() {
        JDialog dialog = new JDialog(this, "Settings", true);
        JTabbedPane pages = new JTabbedPane();
        List<Configurable> shown = plugins.configurables();
        for (Configurable c : shown) {
            // Each page's component is shown without calling reset() first, unlike the IDE's
            // Settings, which calls reset() after createComponent so the page starts from the
            // stored state.
            pages.addTab("Tools | " + c.getDisplayName(), c.createComponent());
        }
        Runnable apply = () -> shown.stream().filter(Configurable::isModified).forEach(Configurable::apply);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        JButton applyButton = new JButton("Apply");
        ok.addActionListener(e -> {
            apply.run();
            // The Settings dialog closes without calling disposeUIResources on any page, where the
            // IDE's Settings calls it on each configurable once the dialog closes, by OK or by
            // Cancel.
            dialog.dispose();
        });
        cancel.addActionListener(e -> dialog.dispose());
        applyButton.addActionListener(e -> apply.run());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        buttons.add(applyButton);
        dialog.add(pages, BorderLayout.CENTER);
        dialog.add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setSize(820, 460);
        dialog.setLocationRelativeTo(this);
        return dialog;
    }

    /** Stops the program, closes every tab and the window, and exits the host. */
    public void close() {
        session.stop();
        for (Content c : session.getUI().getContents()) {
            session.getUI().removeContent(c);
        }
        Disposer.dispose(lifetime);
        dispose();
        ApplicationManager.getApplication().dispose();
    }
}
