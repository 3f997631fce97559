/*
 * Shows one debugger value as a paged hex dump, with a toolbar, status lines and, when licensed, a
 * data inspector beside it. applyResolution installs or updates a PageCache over the value's
 * ElementSource and gives it to HexView. The view's listener then calls requestRows, which loads
 * rows on the single-thread reads executor, while syncScrollBar and fromScrollValue keep the
 * separate vertical scroll bar and the view's top row in step. Finds, saves and inspector reads
 * also run on that executor and report back on the EDT through invokeLater. Licence.isLicensed,
 * checked at each use, decides how much of the value is read and which tools appear, and dispose
 * sets the flags that stop every background task.
 */
package com.quatebex.hexgrain.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.WrapLayout;
import com.quatebex.hexgrain.core.CharsetMode;
import com.quatebex.hexgrain.core.CopyFormat;
import com.quatebex.hexgrain.core.ElementSource;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.Finder;
import com.quatebex.hexgrain.core.Inspector;
import com.quatebex.hexgrain.core.OffsetParser;
import com.quatebex.hexgrain.core.PageCache;
import com.quatebex.hexgrain.core.ReadException;
import com.quatebex.hexgrain.core.Rows;
import com.quatebex.hexgrain.core.Selection;
import com.quatebex.hexgrain.licence.Licence;
import com.quatebex.hexgrain.settings.HexgrainSettings;
import com.quatebex.hexgrain.support.Resolution;
import com.quatebex.hexgrain.support.Shape;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One value's hex view: the dump, its toolbar and status lines, and the data
 * inspector beside it when licensed.
 * <p>Rows are read lazily through a {@link PageCache}, on a background
 * thread. Without a licence, free shapes show their first
 * {@link #FREE_LIMIT} elements and the go-to, find, copy-as, save and
 * inspector tools are replaced by a locked line.</p>
 */
public final class HexTabPanel extends JPanel implements Disposable
{
    /** Elements a free shape shows without a licence. */
    public static final int FREE_LIMIT = 64 * 1024;
    /** Rows read beyond each edge of the visible rows. */
    public static final int MARGIN_ROWS = 64;
    /** Values this size or smaller are read whole, and find counts their matches. */
    public static final int COUNT_LIMIT = 1024 * 1024;
    public static final int WHOLE_LIMIT = 1024 * 1024;
    /** The largest selection copied to the clipboard; larger ones must be saved. */
    public static final int COPY_LIMIT = 16 * 1024 * 1024;

    /**
     * Text of the locked line that replaces the licensed toolbar rows when there is no licence and
     * no licence notice is already showing.
     */
    public static final String LOCKED_TOOLS = "Go to offset, find, copy as, save and the data inspector";

    /**
     * Chunk size, in elements, that readRange and saveTo pass to ElementSource.stream; a stop
     * request is honoured only between chunks, so up to this many more elements may be handled
     * after Stop.
     */
    private static final int STREAM_CHUNK = 64 * 1024;

    /**
     * May be null; it is used only as the parent project of the save dialog.
     */
    @Nullable private final Project project;
    /**
     * Appears in every state message, and with unsafe characters replaced it becomes the default
     * save file name.
     */
    private final String expression;
    private final HexView view;
    /**
     * Vertical scrolling is done here, not in the scroll pane, so that row counts far beyond an
     * int can be mapped onto a fixed range; see syncScrollBar and fromScrollValue.
     */
    private final JScrollBar scrollBar = new JScrollBar(Adjustable.VERTICAL);
    /**
     * Placed in the splitter only while licensed; refreshLicensedControls swaps it in and out.
     */
    private final InspectorPanel inspector = new InspectorPanel();

    /**
     * Its items are rebuilt by applyResolution from Rows.BYTES_PER_ROW for byte views or
     * Rows.COLUMNS for other element types.
     */
    private final ComboBox<Integer> perRowCombo;
    private final JBLabel perRowLabel;
    private final ComboBox<CharsetMode> charsetCombo;
    private final JBLabel charsetLabel;
    /**
     * Visible only for ByteBuffer shapes; toggling it only notifies capacityListener.
     */
    private final com.intellij.ui.components.JBCheckBox capacityBox;
    private final JBTextField gotoField = new JBTextField(11);
    private final JBTextField findField = new JBTextField(12);
    private final ComboBox<Finder.Mode> findMode = new ComboBox<>(Finder.Mode.values());
    private final JButton findPrev = new JButton("Previous");
    private final JButton findNext = new JButton("Next");
    /**
     * Visible only while a find is running; hidden again when its result reaches the EDT.
     */
    private final JButton findStop = new JButton("Stop");
    /**
     * Visible only while saveTo is running.
     */
    private final JButton saveStop = new JButton("Stop saving");
    private final JButton copyAsButton = new JButton("Copy As");
    private final JButton saveButton = new JButton("Save");
    /**
     * Shows search progress and results, and also the go-to error for text that is not a number.
     */
    private final JBLabel findStatus;

    // The licensed tools, and the locked line shown in their place without a
    // licence.
    private final JPanel licensedTools = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0));
    /**
     * Hidden without a licence, like licensedTools, and added at the end of the first toolbar row.
     */
    private final JPanel findTools     = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0));
    /**
     * Holds the locked line, built afresh by refreshLicensedControls each time the licence or
     * notices change.
     */
    private final JPanel lockedTools   = new JPanel(new BorderLayout());

    private final JBLabel selectionLabel = new JBLabel(" ");
    private final JBLabel positionLabel = new JBLabel(" ");
    /** The notice that a free shape is cut to its first bytes, shown below the dump. */
    private final JPanel noticeLine = new JPanel(new BorderLayout());
    /** The notice that a shape needs a licence, shown above the dump. */
    private final JPanel topNotice = new JPanel(new BorderLayout());
    /**
     * Shows the message as HTML so it can wrap; its text is set only by updateMessageLine after
     * construction.
     */
    private final JBLabel messageLabel;
    /**
     * Everything that can say why this tab shows nothing, why it fell back to
     * an earlier pause, that a read failed, or that a find stopped - one line
     * above the status bar, wrapping to as many rows as the message needs.
     */
    private final JPanel messageLine;
    /**
     * The dump goes on the left; the inspector is the second component only while licensed.
     */
    private final JBSplitter splitter;

    /**
     * One thread at most, so row reads, finds, saves and inspector reads run one at a time; a long
     * find or save therefore delays later row reads until it finishes. dispose shuts it down.
     */
    private final ExecutorService reads = AppExecutorUtil.createBoundedApplicationPoolExecutor("Hexgrain reads", 1);
    /**
     * Bumped by every requestRows that starts a read and by dispose; a queued read whose number is
     * no longer current returns without reading, so only the newest request actually reads.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * The future of the newest row read, waited on by waitForReads; volatile because it is
     * replaced on the EDT and may be read from another thread.
     */
    private volatile CompletableFuture<?> lastRead = CompletableFuture.completedFuture(null);
    /**
     * Polled by Finder.find and readAll while a search runs; cleared when a find starts and set by
     * Stop, Escape, sessionEnded and dispose.
     */
    private final AtomicBoolean findCancelled = new AtomicBoolean();
    /**
     * Polled between chunks by the save's stream; cleared when a save starts and set by stopSave
     * and dispose.
     */
    private final AtomicBoolean saveCancelled = new AtomicBoolean();

    /**
     * The last available resolution; an unavailable one is never stored here, so licenceChanged
     * re-applies the last good one.
     */
    @Nullable private Resolution resolution;
    /**
     * Null until a non-null value is first resolved, and null again when the value becomes null.
     * Its length is the viewLength, which without a licence can be shorter than the source.
     */
    @Nullable private PageCache cache;
    @Nullable private String stateMessage;
    /**
     * The message line shows this when set and stateMessage otherwise; every finished row read
     * overwrites it, so a later successful read clears an old error.
     */
    @Nullable private String readError;
    @Nullable private CapacityListener capacityListener;
    /**
     * True while syncScrollBar sets the bar's values, so the adjustment listener does not feed
     * them back into view.setTopRow.
     */
    private boolean updatingScrollBar;
    /**
     * Set once by dispose; background tasks read it to stop streaming or to skip updating a panel
     * that is gone.
     */
    private volatile boolean disposed;

    /** The message line's text - read back by the tests. */
    private String messageText = "";

    /**
     * The bar's range once the row count is too large to give each top row its own unit.
     */
    private static final int SCROLL_MAX = 1_000_000;

    /**
     * Registers with parent, so disposing the parent disposes this panel and shuts its executor
     * down. The view starts with the saved per-row width and charset; applyResolution later picks
     * a width that suits the value's type.
     */
    public HexTabPanel(@Nullable Project project, @NotNull String expression, @NotNull Disposable parent)
    {
        super(new BorderLayout());
        this.project = project;
        this.expression = expression;
        Disposer.register(parent, this);

        var settings = HexgrainSettings.getInstance();
        view = new HexView();
        view.setPerRow(settings.bytesPerRow());
        view.setCharset(settings.charset());
        perRowCombo = new ComboBox<>();
        charsetCombo = new ComboBox<>(CharsetMode.values());
        charsetCombo.setSelectedItem(settings.charset());
        perRowLabel  = new JBLabel("Bytes per row:");
        charsetLabel = new JBLabel("Characters:");
        capacityBox = new com.intellij.ui.components.JBCheckBox("Whole capacity");

        findPrev.setToolTipText("Find the previous match");
        findStop.setToolTipText("Stop searching (Escape)");
        findStop.setVisible(false);
        saveStop.setVisible(false);
        findStatus = new JBLabel("");
        messageLabel = new JBLabel(" ");
        messageLine = new JPanel(new BorderLayout());

        add(buildToolbar(), BorderLayout.NORTH);

        // Rows are scrolled vertically by the separate scroll bar, which maps
        // any number of rows onto its range; the pane only scrolls sideways.
        var dump = new JPanel(new BorderLayout());
        var scroll = new com.intellij.ui.components.JBScrollPane(view,
            com.intellij.ui.components.JBScrollPane.VERTICAL_SCROLLBAR_NEVER,
            com.intellij.ui.components.JBScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(JBUI.Borders.empty());
        dump.add(scroll, BorderLayout.CENTER);
        dump.add(scrollBar, BorderLayout.EAST);
        splitter = new JBSplitter(false, 0.72f);
        splitter.setFirstComponent(dump);
        splitter.setProportion(0.7f);
        // Let the divider move past the components' minimum sizes.
        splitter.setHonorComponentsMinimumSize(false);
        add(splitter, BorderLayout.CENTER);
        add(buildStatus(), BorderLayout.SOUTH);

        // Scrolling the view loads the newly visible rows, moves the scroll bar to match and
        // refreshes the position line; a selection change refreshes the status and the inspector.
        view.setListener(new HexView.Listener()
        {
            @Override public void visibleRowsChanged(long firstRow, long lastRowExclusive)
            {
                requestRows(firstRow, lastRowExclusive);
                syncScrollBar();
                updateStatus();
            }

            @Override public void selectionChanged() { updateStatus(); updateInspector(); }

            @Override public void contextMenu(@NotNull MouseEvent e) { showContextMenu(e); }
        });
        // A drag or click on the bar becomes a new top row; while syncScrollBar is setting the bar
        // itself, the event is ignored so the two do not loop.
        scrollBar.addAdjustmentListener(e -> { if (!updatingScrollBar) view.setTopRow(fromScrollValue(e.getValue())); });

        installKeys();
        // Licence changes may be published on any thread, so they are re-run on the EDT in any
        // modality; the connection is disposed together with this panel.
        ApplicationManager.getApplication().getMessageBus().connect(this)
            .subscribe(Licence.Listener.TOPIC,
                () -> ApplicationManager.getApplication().invokeLater(this::licenceChanged, ModalityState.any()));
        // Before any resolution arrives, this shows the tools or the locked line for the current
        // licence and hides the empty message line.
        refreshLicensedControls();
        updateMessageLine();
    }

    /**
     * Stacks three strips vertically: a wrapping row with the width, charset, capacity, licensed
     * and find controls, then the locked-tools line, then the licence notice that sits above the
     * dump.
     */
    private JComponent buildToolbar()
    {
        var top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));

        var row1 = new JPanel(new WrapLayout(FlowLayout.LEFT, JBUI.scale(4), JBUI.scale(2)));
        row1.add(perRowLabel);
        row1.add(perRowCombo);
        row1.add(charsetLabel);
        row1.add(charsetCombo);
        row1.add(capacityBox);
        row1.add(licensedTools);
        capacityBox.setVisible(false);

        // A null item, which appears while applyResolution clears the list, is ignored, and so is
        // an unchanged width; a real change re-lays the view and resyncs the bar, since the row
        // count depends on the width.
        perRowCombo.addActionListener(e -> {
            Integer v = (Integer) perRowCombo.getSelectedItem();
            if (v != null && v != view.perRow())
            {
                view.setPerRow(v);
                view.revalidate();
                syncScrollBar();
                updateStatus();
            }
        });
        // Shows each mode's label instead of its enum name.
        charsetCombo.setRenderer(new javax.swing.DefaultListCellRenderer()
        {
            @Override public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
                int index, boolean selected, boolean focus)
            {
                return super.getListCellRendererComponent(list,
                    value instanceof CharsetMode m ? m.label() : value, index, selected, focus);
            }
        });
        charsetCombo.addActionListener(e -> {
            CharsetMode m = (CharsetMode) charsetCombo.getSelectedItem();
            if (m != null)
            {
                view.setCharset(m);
            }
        });
        // The panel only reports the toggle; re-evaluating the value with or without its capacity
        // is left to the listener.
        capacityBox.addActionListener(e -> {
            if (capacityListener != null)
            {
                capacityListener.capacityToggled(capacityBox.isSelected());
            }
        });

        gotoField.getEmptyText().setText("offset");
        // Enter jumps to the typed offset; goTo itself checks the licence and the value.
        gotoField.addActionListener(e -> goTo(gotoField.getText()));
        gotoField.setToolTipText("Go to offset: 0x1F000000 (hex) or 520093696 (decimal), then Enter");

        findField.getEmptyText().setText("50 4E 47 or text");
        // Enter and Next search forwards from the selection, and Previous searches backwards;
        // every press starts a fresh search with the current text and mode.
        findField.addActionListener(e -> find(findField.getText(), (Finder.Mode) findMode.getSelectedItem(), true));
        findNext.addActionListener(e -> find(findField.getText(), (Finder.Mode) findMode.getSelectedItem(), true));
        findPrev.addActionListener(e -> find(findField.getText(), (Finder.Mode) findMode.getSelectedItem(), false));
        // Escape in the find field stops a running search too.
        findStop.addActionListener(e -> stopFind());
        findField.registerKeyboardAction(e -> stopFind(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_FOCUSED);
        saveStop.addActionListener(e -> stopSave());

        // Both menus open just below their buttons.
        copyAsButton.addActionListener(e -> showCopyAsMenu(copyAsButton, 0, copyAsButton.getHeight()));
        saveButton.addActionListener(e -> showSaveMenu(saveButton, 0, saveButton.getHeight()));

        licensedTools.setOpaque(false);
        licensedTools.add(new JBLabel("  Go to:"));
        licensedTools.add(gotoField);
        licensedTools.add(copyAsButton);
        licensedTools.add(saveButton);
        licensedTools.add(saveStop);

        findTools.setOpaque(false);
        findTools.add(new JBLabel("Find:"));
        findTools.add(findMode);
        findTools.add(findField);
        findTools.add(findPrev);
        findTools.add(findNext);
        findTools.add(findStop);
        findTools.add(findStatus);
        row1.add(findTools);
        top.add(row1);
        top.add(lockedTools);
        top.add(topNotice);
        // Left-align the stacked strips.
        for (java.awt.Component c : top.getComponents()) ((JComponent) c).setAlignmentX(0.0f);
        return top;
    }

    /**
     * The status bar: the notice line, the message line that says why the tab
     * shows less or runs late, and the selection and position line.
     */
    private JComponent buildStatus()
    {
        var status = new JPanel();
        status.setLayout(new BoxLayout(status, BoxLayout.Y_AXIS));

        var line1 = new JPanel(new BorderLayout());
        selectionLabel.setBorder(JBUI.Borders.empty(2, 6));
        positionLabel.setBorder(JBUI.Borders.empty(2, 6));
        line1.add(selectionLabel, BorderLayout.WEST);
        line1.add(positionLabel, BorderLayout.EAST);

        // The label wraps the message to the panel's width and the line grows
        // to show all of it.
        messageLabel.setBorder(JBUI.Borders.empty(2, 6));
        messageLabel.setAllowAutoWrapping(true);
        messageLine.add(messageLabel, BorderLayout.CENTER);

        status.add(noticeLine);
        status.add(messageLine);
        status.add(line1);
        // BoxLayout aligns by alignmentX; the lines must hug the left edge.
        for (java.awt.Component c : status.getComponents()) ((JComponent) c).setAlignmentX(0.0f);
        return status;
    }

    private void installKeys()
    {
        // The platform menu modifier: Command on macOS, Control elsewhere.
        int menu = SystemInfo.isMac ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        // Bound on the view's default input map, which applies while the view has focus, so copy
        // and select-all act only from the dump.
        view.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, menu), "hexgrain.copy");
        view.getActionMap().put("hexgrain.copy", new AbstractAction()
        {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { copySelection(); }
        });
        view.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_A, menu), "hexgrain.selectAll");
        view.getActionMap().put("hexgrain.selectAll", new AbstractAction()
        {
            @Override public void actionPerformed(java.awt.event.ActionEvent e)
            {
                // An empty value has nothing to select, so the shortcut does nothing; otherwise
                // every element is selected in the view's current area.
                if (view.length() > 0) view.select(0, view.length(), view.area());
            }
        });
        // Ctrl/Cmd+F and Ctrl/Cmd+G focus the find and go-to fields when
        // licensed.
        javax.swing.InputMap pane = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        pane.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, menu), "hexgrain.find");
        getActionMap().put("hexgrain.find", new AbstractAction()
        {
            @Override public void actionPerformed(java.awt.event.ActionEvent e)
            {
                if (Licence.isLicensed()) findField.requestFocusInWindow();
            }
        });
        pane.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, menu), "hexgrain.goto");
        getActionMap().put("hexgrain.goto", new AbstractAction()
        {
            @Override public void actionPerformed(java.awt.event.ActionEvent e)
            {
                if (Licence.isLicensed()) gotoField.requestFocusInWindow();
            }
        });
    }

    // -----------------------------------------------------------------
    // Wiring
    // -----------------------------------------------------------------

    /** The expression this tab shows. */
    @NotNull
    public String expression()
    {
        return expression;
    }

    /** Told when "Whole capacity" is toggled, so the owner can evaluate. */
    public void setCapacityListener(@Nullable CapacityListener listener)
    {
        capacityListener = listener;
    }

    /**
     * A fresh resolution to display, as of a new pause. Must be called on the
     * EDT.
     */
    public void applyResolution(@NotNull Resolution r)
    {
        applyResolution(r, true);
    }

    /**
     * @param newPause {@code true} - the program has paused again since the
     *                 last resolution; {@code false} - the source is replaced
     *                 without a new pause.
     */
    public void applyResolution(@NotNull Resolution r, boolean newPause)
    {
        // Must run on the EDT: it changes Swing components and the cache field that EDT callbacks
        // compare against.
        assertEdt();
        if (!r.available())
        {
            // Bytes from an earlier pause stay on screen, greyed, with a
            // message saying so.
            var hadBytes = cache != null;
            // An unavailable result leaves resolution, cache and the view's model as they were, so
            // the earlier bytes stay on screen and licenceChanged can still re-apply the last good
            // resolution.
            setStateMessage((hadBytes
                    ? "'" + expression + "' is not available here: "
                    : "'" + expression + "' cannot be shown: ")
                + r.message()
                + (hadBytes ? ". Showing the bytes from the last pause where it was available." : ""));
            view.setGreyed(true);
            updateStatus();
            return;
        }
        // From here the resolution is available: both messages are cleared first, so each later
        // step only has to set the one message that applies.
        this.resolution = r;
        this.stateMessage = null;
        this.readError = null;
        updateMessageLine();
        view.setGreyed(false);

        Shape shape = r.shape();
        ElementType type = shape.type();
        // A byte view gets byte widths and the character column; other element types get column
        // counts and no charset choice.
        boolean byteView = type.isByteView();
        perRowLabel.setText(byteView ? "Bytes per row:" : "Columns:");

        int[] options = byteView ? Rows.BYTES_PER_ROW : Rows.COLUMNS;
        Integer current = (Integer) perRowCombo.getSelectedItem();
        int wanted = byteView ? HexgrainSettings.getInstance().bytesPerRow()
                              : HexgrainSettings.getInstance().columns();
        // Keep the width the user chose while the value stays a byte view or
        // stays an element view; a switch between the two takes the setting.
        if (current != null && contains(options, current) && cache != null
            && cache.source().type().isByteView() == byteView)
        {
            // Example: a byte[] shown at 32 per row stays at 32 after the next pause; if the value
            // becomes an int[], the width switches to the columns setting.
            wanted = current;
        }
        // Clearing and refilling the items fires the combo's listener, which skips the null item
        // and applies the new width to the view.
        perRowCombo.removeAllItems();
        for (int o : options) perRowCombo.addItem(o);
        perRowCombo.setSelectedItem(wanted);
        view.setPerRow(wanted);

        charsetLabel.setVisible(byteView);
        charsetCombo.setVisible(byteView);
        // The capacity option applies only to ByteBuffer shapes.
        capacityBox.setVisible(shape.kind() == Shape.Kind.BYTE_BUFFER);

        // Only byte views and char values can be searched as text; for everything else the mode is
        // fixed to hex.
        findMode.setEnabled(byteView || type.isChar());
        if (!byteView && !type.isChar())
        {
            // Values that are neither bytes nor chars are searched as hex only.
            findMode.setSelectedItem(Finder.Mode.HEX);
        }

        // A null value or a missing source drops the cache, so no earlier bytes are kept on screen
        // for a null.
        if (shape.isNull() || r.source() == null)
        {
            cache = null;
            view.setModel(null, 0);
            setStateMessage("'" + expression + "' is null (" + shape.typeName() + ").");
            applyLimits();
            return;
        }
        // Without a licence this is at most FREE_LIMIT for a free shape and 0 for any other, so
        // the cache never reads beyond what may be shown.
        long viewLength = viewLength(shape, r.source().length());
        // The first value creates the cache; later values are given to the same cache object, so
        // pending read callbacks that compare their cache with this field still match after a new
        // pause.
        if (cache == null)
        {
            cache = new PageCache(r.source(), viewLength);
        }
        else if (r.replaced())
        {
            // A different array from the one dumped before.
            cache.newArray(r.source(), viewLength);
        }
        else if (newPause)
        {
            // A new pause: changes are counted against the previous one.
            cache.newPause(r.source(), viewLength);
        }
        else
        {
            cache.replaceSource(r.source(), viewLength);
        }
        // base is added to every element index wherever offsets are shown.
        view.setModel(cache, r.base());
        applyLimits();
        // A note from the resolution is shown unless the empty-value message below replaces it.
        if (r.note() != null) setStateMessage(r.note());
        // Both lengths are checked: an unlicensed non-free shape also has viewLength 0, but that
        // case is explained by the notice from applyLimits, not as an empty value.
        if (viewLength == 0 && r.source().length() == 0)
        {
            setStateMessage("'" + expression + "' is empty: " + shape.typeName() + " of length 0.");
        }
        syncScrollBar();
        view.fireVisible(true);
        updateStatus();
        updateInspector();
    }

    /**
     * Linear membership test, used to check that the current width is still one of the options for
     * the new type.
     */
    private static boolean contains(int[] options, int v)
    {
        for (int o : options) if (o == v) return true;
        return false;
    }

    /**
     * How much of the shape this tab will ever read. A licence reads it all;
     * without one, a free shape shows its first {@link #FREE_LIMIT} elements
     * and any other shape shows nothing.
     */
    private static long viewLength(@NotNull Shape shape, long length)
    {
        // Example without a licence: a free byte[] of 100,000 elements gives 65,536, and a shape
        // that is not free gives 0 whatever its length, so nothing of it is read.
        if (Licence.isLicensed()) return length;
        return shape.isFree() ? Math.min(length, FREE_LIMIT) : 0;
    }

    /** A run started: keep the last pause's bytes on screen, greyed. */
    public void programRunning()
    {
        // The cache keeps the rows it has and is given the reason why unread rows cannot be
        // fetched until the next pause.
        if (cache != null) cache.programResumed("the program is running; rows that were not read at the last pause can be read at the next pause");
        setStateMessage("The program is running. Showing the bytes from the last pause.");
        view.setGreyed(true);
    }

    /**
     * The debug session ended: a running find is stopped, and the last bytes
     * read stay on screen, greyed.
     */
    public void sessionEnded()
    {
        // A running find is told to stop, since the session it reads from has ended.
        findCancelled.set(true);
        if (cache != null) cache.programResumed("the debug session ended; only the rows read before it ended can be shown");
        setStateMessage("The debug session ended. Showing the last bytes read.");
        view.setGreyed(true);
    }

    private void setStateMessage(@Nullable String message)
    {
        this.stateMessage = message;
        updateMessageLine();
    }

    /**
     * Regenerates the one message line from the current state. The read error
     * outranks the rest - rows that could not be read make the screen lie
     * about the program's own data, which no other message does.
     */
    private void updateMessageLine()
    {
        // Example: if a row read failed while a note was set, the error shows; once a later read
        // succeeds, readError becomes null and the note shows again.
        String text = readError != null ? readError : stateMessage;
        messageText = text == null ? "" : text;
        // The text is XML-escaped and wrapped in html, so the label can wrap it and never treats
        // characters from the expression or a read error as markup.
        messageLabel.setText(text == null ? " " : "<html>" + StringUtil.escapeXmlEntities(text) + "</html>");
        // The label keeps a single space when empty, but the whole line is hidden then.
        messageLine.setVisible(text != null);
        messageLine.revalidate();
    }

    private void licenceChanged()
    {
        // A licence event queued before dispose may still run; it is dropped.
        if (disposed) return;
        // Re-applying without a new pause recomputes the view length and the notices for the new
        // licence, without counting changes against a new pause.
        if (resolution != null && resolution.available()) applyResolution(resolution, false);
        refreshLicensedControls();
    }

    /**
     * Shows the licence notice, if any, for the value being viewed: above the
     * dump for a shape that needs a licence, below it for a free shape longer
     * than {@link #FREE_LIMIT}.
     */
    private void applyLimits()
    {
        noticeLine.removeAll();
        topNotice.removeAll();
        Resolution r = resolution;
        // Notices appear only without a licence; with one, both panels end up empty and hidden.
        if (r != null && r.shape() != null && !Licence.isLicensed())
        {
            Shape shape = r.shape();
            if (!shape.isFree())
            {
                // The wording is the shape's type name followed by ' arrays' for arrays and '
                // values' for any other kind.
                topNotice.add(LockedLine.forFeature("Viewing " + shape.typeName()
                    + (shape.kind() == Shape.Kind.ARRAY ? " arrays" : " values")), BorderLayout.CENTER);
            }
            else if (r.source() != null && r.source().length() > FREE_LIMIT)
            {
                // US grouping, so 65536 reads 65,536 whatever the default locale.
                var nf = java.text.NumberFormat.getIntegerInstance(Locale.US);
                noticeLine.add(new LockedLine("Showing the first " + nf.format(FREE_LIMIT)
                    + " bytes (64 KB) of " + nf.format(r.source().length())
                    + ". A licence opens the whole array and adds go to offset, find, copy as, save and the data inspector: $9 once, 30-day free trial."),
                    BorderLayout.CENTER);
            }
        }
        noticeLine.setVisible(noticeLine.getComponentCount() > 0);
        noticeLine.revalidate();
        noticeLine.repaint();
        topNotice.setVisible(topNotice.getComponentCount() > 0);
        topNotice.revalidate();
        topNotice.repaint();
        // Runs last because whether the locked-tools line shows depends on whether either notice
        // now has content.
        refreshLicensedControls();
    }

    /**
     * Shows the licensed tools, or without a licence a locked line in their
     * place - unless a notice is already showing, which says the same.
     */
    private void refreshLicensedControls()
    {
        boolean licensed = Licence.isLicensed();
        licensedTools.setVisible(licensed);
        findTools.setVisible(licensed);
        lockedTools.removeAll();
        // Example without a licence: for a free array longer than FREE_LIMIT the bottom notice
        // already names the locked tools, so the locked line is not shown as well.
        boolean notice = noticeLine.getComponentCount() > 0 || topNotice.getComponentCount() > 0;
        if (!licensed && !notice)
        {
            lockedTools.add(LockedLine.forFeature(LOCKED_TOOLS), BorderLayout.CENTER);
        }
        lockedTools.setVisible(!licensed && !notice);
        lockedTools.revalidate();
        // The data inspector needs a licence. The splitter is changed only when the inspector's
        // presence differs from the licence state, so repeated calls cause no re-layout.
        if (licensed != (splitter.getSecondComponent() == inspector))
        {
            splitter.setSecondComponent(licensed ? inspector : null);
            splitter.revalidate();
            splitter.repaint();
        }
        // Without a licence this blanks the inspector; with one, it refills it from the current
        // selection.
        updateInspector();
    }

    // -----------------------------------------------------------------
    // Paging
    // -----------------------------------------------------------------

    /** Loads the freshly visible rows, with a margin around them, on a background thread. */
    private void requestRows(long firstRow, long lastRowExclusive)
    {
        // After dispose the executor is shut down, so nothing more is queued.
        if (disposed)
        {
            return;
        }
        PageCache c = cache;
        // Nothing to read without a cache or with a zero-length view, which covers unlicensed
        // shapes that are not free.
        if (c == null || c.length() == 0) return;
        int perRow = view.perRow();
        // A value up to COUNT_LIMIT is loaded whole; a larger one loads the
        // visible rows and MARGIN_ROWS on each side.
        long from, to;
        // Example: a 500,000-element value is read in one request for 0..500,000 and then never
        // again, since every later range is already loaded.
        if (c.length() <= COUNT_LIMIT)
        {
            from = 0;
            to = c.length();
        }
        else
        {
            // Example with 16 per row, rows 1,000 to 1,040 visible and a 10,000,000-element value:
            // from = 936 × 16 = 14,976 and to = 1,104 × 16 = 17,664. Near the top, (10 − 64) × 16
            // is negative and the max clamps it to 0.
            from = Math.max(0, (firstRow - MARGIN_ROWS) * perRow);
            to = Math.min(c.length(), (lastRowExclusive + MARGIN_ROWS) * perRow);
        }
        // A range that is already loaded starts no task and bumps no generation, so scrolling
        // within loaded rows never skips a queued read.
        if (c.isLoaded(from, to)) return;

        // Each new request takes a new number; an older request still queued on reads sees the
        // mismatch and returns without reading.
        int gen = generation.incrementAndGet();
        // How long a read may take before it is given up on; a setting.
        long limit = HexgrainSettings.getInstance().readLimitMillis();
        long rangeFrom = from, rangeTo = to;
        // The outer task runs on reads, one at a time; the load itself runs on the shared
        // application pool so that it can be waited on with a time limit and cancelled.
        lastRead = CompletableFuture.runAsync(() -> {
            // Checked only when the task starts: a newer requestRows or a dispose since it was
            // queued makes it return at once.
            if (gen != generation.get()) return;
            // The read runs on the shared pool and is cancelled once it takes
            // longer than `limit`, with the cause on screen.
            String error = null;
            Future<?> read = AppExecutorUtil.getAppExecutorService().submit(() -> {
                c.load(rangeFrom, rangeTo);
                // The repaint is queued as soon as the data is in, from the pool thread itself.
                ApplicationManager.getApplication().invokeLater(view::repaint, ModalityState.any());
                return null;
            });
            try
            {
                read.get(limit, TimeUnit.MILLISECONDS);
            }
            catch (java.util.concurrent.TimeoutException e)
            {
                // cancel(true) interrupts the pool thread running the load.
                read.cancel(true);
                // The limit is shown in whole seconds by integer division: 5,000 ms gives 5 s, and
                // 1,500 ms gives 1 s.
                error = "Reading rows at " + offsetText(rangeFrom) + " took longer than "
                    + limit / 1000 + " s (the limit in Settings | Tools | Hexgrain). The program"
                    + " may be busy; scroll or Go to offset to try again.";
            }
            catch (InterruptedException e)
            {
                // An interrupt, as from dispose's shutdownNow, restores the flag and reports
                // nothing, because the panel is being torn down.
                Thread.currentThread().interrupt();
                return;
            }
            catch (Exception e)
            {
                // An ExecutionException wraps the load's own exception; its cause carries the
                // message shown, or its class name when it has none.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                error = "Could not read rows at " + offsetText(rangeFrom) + ": "
                    + (cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
            }
            final String err = error;
            ApplicationManager.getApplication().invokeLater(() -> {
                // A result for a cache that has since been replaced or dropped is ignored, so a
                // stale error never overwrites the message for the current value.
                if (c != cache) return;
                // A successful read clears an earlier error.
                readError = err;
                updateMessageLine();
                view.repaint();
                updateStatus();
                updateInspector();
            }, ModalityState.any());
        }, reads);
    }

    /** An index as a 0x offset, with the value's base added. */
    private String offsetText(long index)
    {
        // The offset is base + index, passed to Rows.offset along with the end of the value and
        // prefixed with 0x; for example, base 0x1000 and index 16 give the offset 0x1010.
        long base = resolution != null ? resolution.base() : 0;
        return "0x" + Rows.offset(base + index, base + (cache != null ? cache.length() : 0));
    }

    /** Waits for the last requested row read to finish. */
    public void waitForReads(long millis) throws Exception
    {
        // Waits only for the newest row read, not for finds, saves or inspector reads; it throws
        // TimeoutException if that read is still running after millis.
        lastRead.get(millis, TimeUnit.MILLISECONDS);
    }

    // -----------------------------------------------------------------
    // Scroll bar <-> viewport
    // -----------------------------------------------------------------

    private void syncScrollBar()
    {
        updatingScrollBar = true;
        try
        {
            // maxTopRow is the largest valid top row; the bar's maximum is that plus the visible
            // extent, so the bar's value runs from 0 to maxTopRow.
            long max = view.maxTopRow();
            int visible = view.visibleRows();
            if (max <= SCROLL_MAX)
            {
                // Example: maxTopRow 1,000 and 40 visible rows give setValues(top, 40, 0, 1,040),
                // one unit per row.
                scrollBar.setValues((int) view.topRow(), visible, 0, (int) max + visible);
            }
            else
            {
                // Example: maxTopRow 5,000,000 and 40 visible rows give an extent of (int) 7.99 =
                // 7, and top row 2,500,000 maps to 500,000. The extent is at least 1 so the thumb
                // never vanishes.
                int extent = Math.max(1, (int) ((double) visible / (max + visible) * SCROLL_MAX));
                scrollBar.setValues((int) ((double) view.topRow() / max * SCROLL_MAX), extent, 0,
                    SCROLL_MAX + extent);
            }
            scrollBar.setUnitIncrement(1);
            // Page up and page down move one screen of rows when one unit is one row; when the bar
            // is scaled they move one thumb length in bar units.
            scrollBar.setBlockIncrement(Math.max(1, max <= SCROLL_MAX ? visible : scrollBar.getVisibleAmount()));
        }
        finally
        {
            updatingScrollBar = false;
        }
    }

    private long fromScrollValue(int value)
    {
        long max = view.maxTopRow();
        if (max <= SCROLL_MAX) return value;
        // The inverse of syncScrollBar's scaling: value 500,000 with maxTopRow 5,000,000 gives 0.5
        // × 5,000,000 = top row 2,500,000.
        return Math.round((double) value / SCROLL_MAX * max);
    }

    // -----------------------------------------------------------------
    // Status
    // -----------------------------------------------------------------

    /** Updates the selection summary and the visible-rows line. */
    private void updateStatus()
    {
        PageCache c = cache;
        Selection s = view.selection();
        // With no cache the unit falls back to byte.
        ElementType type = c != null ? c.source().type() : ElementType.JAVA_BYTE;
        String unit = type.isByteView() ? "byte" : type.keyword();

        if (c != null && !s.isEmpty())
        {
            long base = resolution != null ? resolution.base() : 0;
            long len = s.length();
            // Example with base 0x1000, start 16 and length 16: 'Selection: offset 0x1010 (4112),
            // length 16 bytes (0x10)'. The hex length is added only above 9, where it differs from
            // the decimal.
            selectionLabel.setText("Selection: offset 0x"
                + Long.toHexString(base + s.start()).toUpperCase(Locale.ROOT)
                + " (" + (base + s.start()) + "), length " + len + " " + unit + (len == 1 ? "" : "s")
                + (len > 9 ? " (0x" + Long.toHexString(len).toUpperCase(Locale.ROOT) + ")" : ""));
        }
        else
        {
            selectionLabel.setText(c == null ? " " : "No selection");
        }

        if (c == null || c.length() == 0)
        {
            positionLabel.setText(" ");
            return;
        }
        long first = view.topRow() * view.perRow();
        // last is the index of the last visible element, clipped to the value: top 0, 40 rows of
        // 16 and a length of 100 give first 0 and last 99.
        long last = Math.min(c.length(), (view.topRow() + view.visibleRows()) * view.perRow()) - 1;
        long base = resolution != null ? resolution.base() : 0;
        Resolution r = resolution;
        // Without a licence the total is the source's full length, so the line shows how much is
        // cut off; with a licence the cache length already equals the source length.
        long whole = !Licence.isLicensed() && r != null && r.source() != null && r.source().length() > c.length()
            ? r.source().length() : c.length();
        // The percentage counts through the last visible element: top 0, 40 rows of 16 and 1,000
        // elements give last 639 and 64.0%.
        double pct = whole <= 0 ? 0 : 100.0 * (last + 1) / whole;
        // A non-zero count of elements changed since the previous pause is put in front of the
        // position text.
        int changed = c.changedCount();
        var nf = java.text.NumberFormat.getIntegerInstance(Locale.US);
        positionLabel.setText((changed > 0
            ? changed + " changed since the last pause   " : "")
            + "Rows 0x" + Long.toHexString(base + first).toUpperCase(Locale.ROOT)
            + "–0x" + Long.toHexString(base + Math.max(first, last)).toUpperCase(Locale.ROOT)
            + " of " + nf.format(whole) + " " + unit + "s "
            + (whole > c.length()
                ? "(the first " + nf.format(c.length()) + " shown)"
                : "(" + String.format(Locale.US, "%.1f", pct) + "%)"));
    }

    private void updateInspector()
    {
        // Without a licence the inspector is given no bytes; it is not in the splitter then
        // anyway.
        if (!Licence.isLicensed()) { inspector.show(new byte[0]); return; }
        PageCache c = cache;
        if (c == null) { inspector.showMessage("Nothing to inspect."); return; }
        if (!c.source().type().isByteView())
        {
            inspector.showMessage("The data inspector reads byte views (byte[], ByteBuffer, sbyte[], ArraySegment<byte>)."
                + " This is a " + c.source().type().keyword() + "[]: each cell is already one value.");
            return;
        }
        Selection s = view.selection();
        if (s.isEmpty()) { inspector.show(new byte[0]); return; }
        // At most TEXT_LIMIT (4,096) elements are inspected; taking the minimum first keeps the
        // count within int range for the cast.
        int n = (int) Math.min(s.length(), Inspector.TEXT_LIMIT);
        if (!c.isLoaded(s.start(), s.start() + n))
        {
            // A selection longer than the freshly fetched rows: read it now,
            // on the background thread, and fill the inspector when it is in.
            inspector.showMessage("Reading the selected bytes…");
            long from = s.start();
            // Queued on reads behind any row reads; once the bytes are in, updateInspector runs
            // again on the EDT and now finds them in the cache. A read failure is shown in the
            // inspector instead.
            CompletableFuture.runAsync(() -> {
                try
                {
                    c.load(from, from + n);
                }
                catch (ReadException e)
                {
                    ApplicationManager.getApplication().invokeLater(
                        () -> inspector.showMessage("Could not read the selected bytes: " + e.getMessage()),
                        ModalityState.any());
                    return;
                }
                ApplicationManager.getApplication().invokeLater(this::updateInspector, ModalityState.any());
            }, reads);
            return;
        }
        long[] v = c.copy(s.start(), n);
        byte[] b = new byte[n];
        // The cache holds longs; each one is narrowed to its low byte for the inspector.
        for (int i = 0; i < n; i++) b[i] = (byte) v[i];
        inspector.show(b);
    }

    // -----------------------------------------------------------------
    // Licensed features
    // -----------------------------------------------------------------

    /** Jumps to an offset typed hex or decimal. Needs the licence and a value. */
    public void goTo(@NotNull String text)
    {
        if (!Licence.isLicensed()) return;
        PageCache c = cache;
        if (c == null || c.length() == 0) return;
        // OffsetParser returns a negative number for text it cannot read as an offset.
        long offset = OffsetParser.parse(text);
        long base = resolution != null ? resolution.base() : 0;
        if (offset < 0)
        {
            findStatus.setText("Not an offset: " + text.trim());
            setStateMessage("Go to offset: '" + text.trim()
                + "' is not a number. Use 0x1F000000 (hex) or 520093696 (decimal).");
            return;
        }
        // The typed offset includes the base: with base 0x1000, typing 0x1010 selects index 16,
        // while anything below the base or past the end is rejected with the shown range.
        long index = offset - base;
        if (index < 0 || index >= c.length())
        {
            setStateMessage("Go to offset: " + text.trim() + " is outside the shown range "
                + offsetText(0) + "–" + offsetText(c.length() - 1) + ".");
            return;
        }
        // A number read as decimal says so, and how to type it as hex.
        setStateMessage(OffsetParser.isDecimal(text)
            ? "Go to: " + text.trim() + " was read as decimal, offset 0x"
                + Long.toHexString(offset).toUpperCase(Locale.ROOT)
                + ". For hex, type 0x" + text.trim() + "."
            : null);
        // Selects the one element at the target in the hex area, which also refreshes the status
        // and inspector through the view's listener.
        view.select(index, 1, HexView.Area.HEX);
        view.requestFocusInWindow();
    }

    /**
     * Finds {@code text} forwards from the selection (or backwards). The
     * result is delivered on the EDT, with the match already selected.
     * <p>Without a licence or a value it answers at once; otherwise it
     * completes when the scan does. The scan runs off the EDT, and the Stop
     * button (or Escape in the find field) ends it. Matches are counted only
     * for values up to {@link #COUNT_LIMIT}.</p>
     */
    @NotNull
    public CompletableFuture<FindResult> find(@NotNull String text, @Nullable Finder.Mode mode, boolean forward)
    {
        // Completed on the EDT after the status text and the selection are updated, or at once for
        // the early exits below.
        CompletableFuture<FindResult> result = new CompletableFuture<>();
        PageCache c = cache;
        if (!Licence.isLicensed() || c == null || c.length() == 0)
        {
            result.complete(new FindResult(-1, 0, 0, "Nothing to search"));
            return result;
        }
        ElementType type = c.source().type();
        long[] needle;
        try
        {
            // Finder.parse turns the text into element values for the value's type; bad input
            // throws IllegalArgumentException, whose message goes to the find status.
            needle = Finder.parse(text, mode != null ? mode : Finder.Mode.HEX, type);
        }
        catch (IllegalArgumentException e)
        {
            findStatus.setText(e.getMessage());
            result.complete(new FindResult(-1, 0, 0, e.getMessage()));
            return result;
        }
        Selection s = view.selection();
        // Forward starts one past the selection's start, so repeated Next moves on to the
        // following match; backward starts one before it. With no selection, forward starts at 0
        // and backward at the last element.
        long from = s.isEmpty() ? (forward ? 0 : c.length() - 1)
                                : (forward ? s.start() + 1 : s.start() - 1);
        if (s.isEmpty() && forward) from = 0;
        long start = from;
        long length = c.length();
        ElementSource source = c.source();

        // The flag is cleared before the task is queued, so an earlier Stop does not end this
        // search.
        findCancelled.set(false);
        findStatus.setText("Searching…");
        findStop.setVisible(true);
        // Runs on reads, so it waits behind any queued row reads and holds up later ones until it
        // finishes.
        CompletableFuture.supplyAsync(() -> {
            try
            {
                // Finder.find polls findCancelled; after a stop, whatever it returned is discarded
                // for FIND_STOPPED.
                long at = Finder.find(source, length, needle, start, forward, findCancelled::get);
                if (findCancelled.get())
                {
                    return new FindResult(-1, 0, 0, FIND_STOPPED);
                }
                // Totals only for values up to COUNT_LIMIT, which are read whole.
                int count = 0, ordinal = 0;
                // For values up to COUNT_LIMIT the whole value is read again to count every match
                // and to rank the one found; larger values report only the match's offset.
                if (length <= COUNT_LIMIT)
                {
                    long[] all = readAll(source, length, findCancelled::get);
                    count = Finder.count(all, needle);
                    if (at >= 0) ordinal = Finder.ordinal(all, needle, at);
                }
                return new FindResult(at, ordinal, count, null);
            }
            catch (ReadException e)
            {
                return new FindResult(-1, 0, 0,
                    findCancelled.get() ? FIND_STOPPED : "Find stopped: " + e.getMessage());
            }
        }, reads).whenComplete((r, t) -> ApplicationManager.getApplication().invokeLater(() -> {
            findStop.setVisible(false);
            FindResult fr = r != null ? r
                : new FindResult(-1, 0, 0, "Find failed: " + t);
            if (fr.message() != null)
            {
                findStatus.setText(fr.message());
            }
            else if (fr.index() < 0)
            {
                // The start shown is clamped to 0..length − 1, so a backward search from index 0
                // still reports a valid offset; the total is added only for values that were
                // counted.
                findStatus.setText((forward ? "No match after " : "No match before ")
                    + offsetText(Math.max(0, Math.min(length - 1, start)))
                    + (length <= COUNT_LIMIT ? " (" + fr.count() + " in total)" : ""));
            }
            else
            {
                findStatus.setText(length <= COUNT_LIMIT
                    ? "Match " + fr.ordinal() + " of " + fr.count()
                    : "Match at " + offsetText(fr.index()));
                // Selects the match, needle.length elements long, in the text area after a text
                // search and in the hex area otherwise.
                view.select(fr.index(), needle.length,
                    mode == Finder.Mode.TEXT ? HexView.Area.TEXT : HexView.Area.HEX);
            }
            result.complete(fr);
        }, ModalityState.any()));
        return result;
    }

    /**
     * Status text and FindResult message for a search ended by Stop, Escape, the session end or
     * dispose.
     */
    public static final String FIND_STOPPED = "Find stopped.";

    /** What a find delivers - on the EDT, already moved to. */
    public record FindResult(long index, int ordinal, int count, @Nullable String message)
    {
    }

    /** Stops a running find; it reports and ends. */
    public void stopFind()
    {
        // Only sets the flag; the search ends at its next check and reports FIND_STOPPED.
        findCancelled.set(true);
    }

    /** Reads the whole value, stopping between chunks when asked. */
    private static long[] readAll(ElementSource source, long length, BooleanSupplier shouldStop) throws ReadException
    {
        // The int cast holds because readAll is called only for lengths up to COUNT_LIMIT.
        return readRange(source, 0, (int) length, shouldStop);
    }

    /** Copies the selection as spaced hex to the clipboard. Needs no licence. */
    @Nullable
    public String copySelection()
    {
        // Spaced hex is the one copy format available without a licence.
        return copy(CopyFormat.HEX_SPACED);
    }

    /** Copies the selection in a chosen format. A format other than hex needs the licence. */
    @Nullable
    public String copyAs(@NotNull CopyFormat format)
    {
        // Returns null and copies nothing for a format other than hex without a licence.
        if (format != CopyFormat.HEX_SPACED && !Licence.isLicensed()) return null;
        return copy(format);
    }

    /** Writes the selection to the clipboard in {@code format}. */
    @Nullable
    private String copy(CopyFormat format)
    {
        PageCache c = cache;
        Selection s = view.selection();
        // Returns null without a message when there is no value or no selection.
        if (c == null || s.isEmpty()) return null;
        // Above 16M elements the copy is refused; below it, the int casts that follow stay in
        // range.
        if (s.length() > COPY_LIMIT)
        {
            setStateMessage("The selection is larger than 16 MB; use Save to write it to a file.");
            return null;
        }
        long[] values;
        try
        {
            // Loaded rows are copied straight from the cache; otherwise the range is streamed from
            // the source and stops if the panel is disposed. end() is treated as the last selected
            // index, so the loaded range ends one past it.
            values = c.isLoaded(s.start(), s.end() + 1) ? c.copy(s.start(), (int) s.length())
                : readRange(c.source(), s.start(), (int) s.length(), () -> disposed);
        }
        catch (ReadException e)
        {
            setStateMessage("Copy failed: " + e.getMessage());
            return null;
        }
        // The values are rendered for the element type, and the same text is both put on the
        // clipboard and returned to the caller.
        String text = format.format(c.source().type(), values);
        com.intellij.openapi.ide.CopyPasteManager.getInstance()
            .setContents(new java.awt.datatransfer.StringSelection(text));
        setStateMessage("Copied " + values.length + " "
            + (c.source().type().isByteView() ? "bytes" : "elements") + " as " + format.label() + ".");
        return text;
    }

    /**
     * Reads a range through {@link ElementSource#stream}, chunk by chunk,
     * honouring a stop request between chunks.
     */
    private static long[] readRange(ElementSource source, long from, int count,
                                    BooleanSupplier shouldStop) throws ReadException
    {
        // Sized for the whole range up front; each chunk callback copies its values to the
        // position index − from.
        long[] out = new long[count];
        try
        {
            source.stream(from, count, STREAM_CHUNK,
                (index, values) -> System.arraycopy(values, 0, out, (int) (index - from), values.length),
                shouldStop);
        }
        catch (IOException e)
        {
            // An IOException from the stream becomes a ReadException that keeps its message, or
            // the exception's own text when it has none.
            throw new ReadException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        return out;
    }

    /**
     * Writes the whole value (or its selection) to a file, off the EDT.
     * Streams chunk by chunk into a temp file beside the target, which
     * replaces the target only on success; a stop or failure deletes the temp
     * file and leaves the target as it was. The future carries the bytes
     * written.
     */
    @NotNull
    public CompletableFuture<Long> saveTo(@NotNull java.nio.file.Path file, boolean selectionOnly)
    {
        CompletableFuture<Long> result = new CompletableFuture<>();
        PageCache c = cache;
        // Fails the future at once, with no message on screen, when there is no licence or no
        // value.
        if (!Licence.isLicensed() || c == null)
        {
            result.completeExceptionally(new IllegalStateException("Save needs a licence and a value"));
            return result;
        }
        Selection s = view.selection();
        // With selectionOnly and a selection, only that range is saved; otherwise, including
        // selectionOnly with nothing selected, the whole view length is saved.
        long from = selectionOnly && !s.isEmpty() ? s.start() : 0;
        long count = selectionOnly && !s.isEmpty() ? s.length() : c.length();
        ElementSource source = c.source();
        ElementType type = source.type();
        java.text.NumberFormat nf = java.text.NumberFormat.getIntegerInstance(Locale.US);
        setStateMessage("Saving " + nf.format(count) + " "
            + (type.isByteView() ? "bytes" : "elements") + " to " + file.getFileName() + "…");
        saveCancelled.set(false);
        saveStop.setVisible(true);

        // Runs on reads behind any queued work; the outcome is reported on the EDT by the
        // whenComplete below.
        CompletableFuture.supplyAsync(() -> {
            // The temp file is created next to the target, not in the system
            // tmpdir, so the final move stays on one file system.
            java.nio.file.Path dir = file.toAbsolutePath().getParent();
            java.nio.file.Path temp = null;
            try
            {
                // For a target named data.bin this creates .data.bin.<random>.hexgrain-part in the
                // same directory.
                temp = java.nio.file.Files.createTempFile(dir,
                    "." + file.getFileName() + ".", ".hexgrain-part");
                // A one-element array, so the chunk lambda can add to it.
                long[] written = new long[] {0};
                try (java.io.OutputStream out = new java.io.BufferedOutputStream(
                    java.nio.file.Files.newOutputStream(temp)))
                {
                    source.stream(from, count, STREAM_CHUNK, (index, values) -> {
                        // Each chunk is converted to its raw bytes for the element type, so
                        // written counts bytes rather than elements.
                        byte[] bytes = CopyFormat.toBytes(type, values);
                        out.write(bytes);
                        written[0] += bytes.length;
                    }, () -> saveCancelled.get() || disposed);
                }
                // The destination is replaced whole or not at all.
                try
                {
                    java.nio.file.Files.move(temp, file,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                }
                catch (java.nio.file.AtomicMoveNotSupportedException e)
                {
                    // The file system cannot move atomically; fall back to a
                    // plain replace.
                    java.nio.file.Files.move(temp, file,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                // Cleared so the finally block leaves the moved file alone.
                temp = null; // moved; nothing to clean up
                return written[0];
            }
            catch (IOException | ReadException e)
            {
                // Checked exceptions are wrapped to leave the supplier; the completion handler
                // below takes the cause back out.
                throw new java.util.concurrent.CompletionException(e);
            }
            finally
            {
                if (temp != null)
                {
                    // A stopped or failed write leaves the temp file behind;
                    // remove it here.
                    try { java.nio.file.Files.deleteIfExists(temp); }
                    catch (IOException ignored) { }
                }
            }
        }, reads).whenComplete((n, t) -> ApplicationManager.getApplication().invokeLater(() -> {
            saveStop.setVisible(false);
            if (t != null)
            {
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                // A stop is reported as a stop, not as a failure.
                boolean stopped = cause instanceof ReadException
                    && ElementSource.STOPPED.equals(cause.getMessage());
                // Checked after the temp file has been removed: an existing target was left as it
                // was, and a missing one was never created.
                String unchanged = java.nio.file.Files.exists(file)
                    ? " " + file.getFileName() + " was not changed." : " No file was written.";
                // A disposed panel has no message line to update.
                if (!disposed)
                {
                    setStateMessage((stopped ? "Save stopped." : "Save failed: " + cause.getMessage() + ".") + unchanged);
                }
                // The caller's future fails with the unwrapped cause, after the message line is
                // updated.
                result.completeExceptionally(cause);
            }
            else
            {
                if (!disposed)
                {
                    // n is the number of bytes written, as returned by the supplier.
                    setStateMessage("Saved " + nf.format(n) + " bytes to " + file + ".");
                }
                result.complete(n);
            }
        }, ModalityState.any()));
        return result;
    }

    /** Ends a running save; the temp-file write is abandoned, the destination untouched. */
    public void stopSave()
    {
        saveCancelled.set(true);
    }

    private void saveWithDialog(boolean selectionOnly)
    {
        // Does nothing without a licence or a value; saveTo would refuse them anyway.
        if (!Licence.isLicensed() || cache == null) return;
        var descriptor = new FileSaverDescriptor("Save Bytes",
            selectionOnly ? "Save the selected bytes to a file" : "Save the whole array to a file", "bin");
        // Every run of characters other than letters, digits, '_', '.' and '-' becomes one
        // underscore: 'buf[0]' gives 'buf_0_.bin', or 'buf_0_-selection.bin' when saving a
        // selection.
        String name = expression.replaceAll("[^A-Za-z0-9_.-]+", "_")
            + (selectionOnly ? "-selection" : "") + ".bin";
        var target = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project).save(name);
        // A cancelled dialog returns null and nothing is saved; the save runs in the background
        // and reports on the message line.
        if (target != null) saveTo(target.getFile().toPath(), selectionOnly);
    }

    // -----------------------------------------------------------------
    // Context menus
    // -----------------------------------------------------------------

    private void showContextMenu(MouseEvent e)
    {
        // The hex copy item is always offered; the other formats and the save items appear only
        // with a licence.
        var menu = new javax.swing.JPopupMenu();
        var copy = new JMenuItem("Copy as Hex");
        copy.addActionListener(a -> copySelection());
        copy.setEnabled(!view.selection().isEmpty());
        menu.add(copy);
        if (Licence.isLicensed())
        {
            menu.addSeparator();
            for (CopyFormat f : CopyFormat.values())
            {
                // Spaced hex is already offered above as Copy as Hex.
                if (f == CopyFormat.HEX_SPACED) continue;
                var item = new JMenuItem("Copy as " + f.label());
                item.setEnabled(!view.selection().isEmpty());
                item.addActionListener(a -> copyAs(f));
                menu.add(item);
            }
            menu.addSeparator();
            var saveSel = new JMenuItem("Save Selection…");
            saveSel.setEnabled(!view.selection().isEmpty());
            saveSel.addActionListener(a -> saveWithDialog(true));
            menu.add(saveSel);
            var saveAll = new JMenuItem("Save Whole Array…");
            saveAll.addActionListener(a -> saveWithDialog(false));
            menu.add(saveAll);
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    private void showCopyAsMenu(java.awt.Component c, int x, int y)
    {
        var menu = new javax.swing.JPopupMenu();
        // Lists every format; copyAs refuses the non-hex ones without a licence, and the button is
        // shown only when licensed.
        for (CopyFormat f : CopyFormat.values())
        {
            var item = new JMenuItem(f == CopyFormat.HEX_SPACED ? "Hex (spaced)" : f.label());
            item.setEnabled(!view.selection().isEmpty());
            item.addActionListener(a -> copyAs(f));
            menu.add(item);
        }
        menu.show(c, x, y);
    }

    private void showSaveMenu(java.awt.Component c, int x, int y)
    {
        var menu = new javax.swing.JPopupMenu();
        // Saving a selection needs one; the whole array can be saved whenever there is a value.
        var saveSel = new JMenuItem("Selection…");
        saveSel.setEnabled(!view.selection().isEmpty());
        saveSel.addActionListener(a -> saveWithDialog(true));
        menu.add(saveSel);
        var saveAll = new JMenuItem("Whole Array…");
        saveAll.addActionListener(a -> saveWithDialog(false));
        menu.add(saveAll);
        menu.show(c, x, y);
    }

    // -----------------------------------------------------------------
    // Test and wiring access
    // -----------------------------------------------------------------

    @NotNull public HexView view() { return view; }
    @NotNull public InspectorPanel inspector() { return inspector; }
    /** {@code true} when the data inspector is shown beside the dump. */
    public boolean inspectorShown() { return splitter.getSecondComponent() == inspector; }
    /** {@code true} when the rows fit the viewport's width without scrolling sideways. */
    public boolean rowsFitWithoutScrolling()
    {
        // Compares the viewport's width with the view's preferred width; false when the view is
        // not inside a viewport.
        return view.getParent() instanceof javax.swing.JViewport vp && vp.getWidth() >= view.getPreferredSize().width;
    }
    @Nullable public PageCache cache() { return cache; }
    @Nullable public Resolution resolution() { return resolution; }
    /** The message line's current text, "" when it is clear. */
    @NotNull public String messageText() { return messageText; }
    /** The text of the notice above the dump, then of the one below it. */
    @NotNull public String noticeText()
    {
        var sb = new StringBuilder();
        // The text of the notice above the dump comes first, then the one below it.
        for (java.awt.Component c : topNotice.getComponents()) if (c instanceof LockedLine l) sb.append(l.text());
        for (java.awt.Component c : noticeLine.getComponents()) if (c instanceof LockedLine l) sb.append(l.text());
        return sb.toString();
    }
    /** {@code true} when the notice is drawn above the dump, not below it. */
    public boolean noticeAboveTheDump() { return topNotice.getComponentCount() > 0 && topNotice.isVisible(); }
    /** The locked-tools row's current text, "" when it is not showing. */
    @NotNull public String lockedToolsText()
    {
        var sb = new StringBuilder();
        if (lockedTools.isVisible())
        {
            for (java.awt.Component c : lockedTools.getComponents()) if (c instanceof LockedLine l) sb.append(l.text());
        }
        return sb.toString();
    }
    public boolean licensedToolsVisible() { return licensedTools.isVisible(); }
    /** The selection summary's current text. */
    @NotNull public String selectionText() { return selectionLabel.getText(); }
    /** The width the locked-tools row needs for one line - 0 when the row is not showing. */
    public int lockedToolsOneLineWidth()
    {
        return lockedTools.isVisible() ? lockedTools.getPreferredSize().width : 0;
    }
    /** The status line's current text. */
    @NotNull public String positionText() { return positionLabel.getText(); }
    /** The find status line's current text, "" when clear. */
    @NotNull public String findStatusText() { return findStatus.getText(); }
    @NotNull public com.intellij.ui.components.JBCheckBox capacityBox() { return capacityBox; }
    @NotNull public ComboBox<Integer> perRowCombo() { return perRowCombo; }
    @NotNull public ComboBox<CharsetMode> charsetCombo() { return charsetCombo; }
    @NotNull public JBTextField gotoField() { return gotoField; }
    @NotNull public JBTextField findField() { return findField; }
    @NotNull public ComboBox<Finder.Mode> findModeCombo() { return findMode; }

    private static void assertEdt()
    {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException("Call on the EDT");
    }

    @Override
    public void dispose()
    {
        // Flag first, so running reads, finds and saves see it and stop.
        disposed = true;
        findCancelled.set(true);
        saveCancelled.set(true);
        // Makes any queued row read return without reading.
        generation.incrementAndGet();
        // Interrupts running tasks and drops queued ones; after this, requestRows returns early
        // because disposed is already set.
        reads.shutdownNow();
    }

    /** Fired when the capacity box is toggled; the owner re-evaluates, the panel does not. */
    public interface CapacityListener
    {
        /**
         * Receives the new state of the Whole capacity box.
         */
        void capacityToggled(boolean shown);
    }
}
