/*
 * The tab's tools, on tabs opened the way the program opens them: View as Hex Dump on the example
 * program's variables, paused under JDI. The tests of licensed tools turn the licence on first.
 */
package com.quatebex.hexgrain.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatebex.hexgrain.Edt;
import com.quatebex.hexgrain.ExampleSession;
import com.quatebex.hexgrain.core.CharsetMode;
import com.quatebex.hexgrain.core.CopyFormat;
import com.quatebex.hexgrain.core.Finder;
import com.quatebex.hexgrain.core.Rows;
import com.quatebex.hexgrain.licence.Licence;
import com.quatebex.hexgrain.settings.HexgrainSettings;

import java.awt.Adjustable;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.intellij.debugger.engine.JavaDebugProcess;
import com.intellij.debugger.engine.managerThread.DebuggerCommand;
import com.intellij.ui.components.ActionLink;
import com.intellij.ui.components.JBLabel;

/**
 * Exercises a hex tab's tools through one Java example session, which is shared by all tests and
 * closed at the end. Tabs come from ex.open, and input goes in as synthetic key and mouse events
 * dispatched on the EDT, so handlers have run when Edt.run returns. Licensed tests open their tabs
 * through licensed, and each test ends by clearing the licence and flushing pending EDT work. The
 * last test, run without a licence, checks the free tier's limits and locks.
 */
class HexTabToolsTest {

    /**
     * Shared by every test: opened once before all of them and closed after the last.
     */
    private static ExampleSession ex;

    @BeforeAll
    static void start() throws Exception {
        ex = ExampleSession.java();
    }

    @AfterAll
    static void stop() throws Exception {
        ex.close();
    }

    @AfterEach
    void unlicense() throws Exception {
        Licence.setForTests(null);
        // Drains queued EDT work so that nothing from this test runs during the next one.
        Edt.flush();
    }

    /**
     * Turns the licence on before opening, so the tab resolves as licensed, then waits for its
     * rows.
     */
    private static HexTabPanel licensed(String variable) throws Exception {
        Licence.setForTests(true);
        HexTabPanel panel = ex.open(variable);
        ExampleSession.settle(panel);
        return panel;
    }

    /**
     * A KEY_PRESSED event with no character, so only the key code and modifiers drive the handler.
     */
    private static void key(HexView view, int code, int modifiers) throws Exception {
        Edt.run(() -> view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                modifiers, code, KeyEvent.CHAR_UNDEFINED)));
    }

    private static void click(HexView view, int column, int row, int modifiers) throws Exception {
        // Presses 2 px inside the cell: x starts at cellX(column) and y at row × lineHeight.
        // Button 1 is always added to the given modifiers.
        Edt.run(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                modifiers | InputEvent.BUTTON1_DOWN_MASK, view.cellX(column) + 2,
                row * view.lineHeight() + 2, 1, false, MouseEvent.BUTTON1)));
    }

    private static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    /** The inspector's rows as "label|big-endian|little-endian", or its message, once it has read. */
    private static List<String> inspector(HexTabPanel panel) throws Exception {
        // The inspector's message label. While it is visible and says Reading, the read is still
        // running.
        JBLabel said = Edt.all(panel.inspector(), JBLabel.class).get(0);
        ExampleSession.waitFor(() -> !(said.isVisible() && said.getText().contains("Reading")), "the inspector's read");
        return Edt.call(() -> {
            List<String> out = new ArrayList<>();
            // A visible message is listed first, followed by any table rows.
            if (said.isVisible()) {
                out.add(said.getText());
            }
            var model = Edt.all(panel.inspector(), JTable.class).get(0).getModel();
            for (int r = 0; r < model.getRowCount(); r++) {
                out.add(model.getValueAt(r, 0) + "|" + model.getValueAt(r, 1) + "|" + model.getValueAt(r, 2));
            }
            return out;
        });
    }

    @Test
    void dumpShowsOffsetsCellsAndCharacters() throws Exception {
        HexTabPanel text = ex.open("text");
        assertEquals(HexgrainSettings.getInstance().bytesPerRow(), text.view().perRow());
        // Row text: an 8-digit offset, the cells, then their characters, here for the first 8
        // elements.
        assertEquals("00000000  48 65 6C 6C 6F 2C 20 48  Hello, H",
                Rows.text(text.cache(), 0, 8, text.view().charset()));
        Edt.run(() -> text.perRowCombo().setSelectedItem(32));
        assertEquals(32, text.view().perRow());
        // 43 bytes at 32 per row need 2 rows.
        assertEquals(2, text.view().rowCount());
        Edt.run(() -> text.charsetCombo().setSelectedItem(CharsetMode.UTF_8));
        // Under UTF-8 the character starting at element 19 is shown whole there, and element 20,
        // its second byte, shows nothing. Under ASCII the same byte shows as a dot.
        assertEquals("ü", Rows.characters(text.cache(), text.view().charset(), 19));
        assertEquals("", Rows.characters(text.cache(), text.view().charset(), 20));
        Edt.run(() -> text.charsetCombo().setSelectedItem(CharsetMode.ASCII));
        assertEquals(".", Rows.characters(text.cache(), text.view().charset(), 19));

        HexTabPanel big = ex.open("big");
        // The dump's own vertical bar, not one belonging to a scroll pane.
        JScrollBar bar = Edt.all(big, JScrollBar.class).stream()
                .filter(b -> b.getOrientation() == Adjustable.VERTICAL && !(b.getParent() instanceof JScrollPane))
                .findFirst().get();
        // The count is taken before the scroll, so an equal count after settling means the scroll
        // needed no source read.
        long reads = big.cache().readCalls();
        Edt.run(() -> bar.setValue(1000));
        assertEquals(1000, big.view().topRow());
        ExampleSession.settle(big);
        assertEquals(reads, big.cache().readCalls());

        Licence.setForTests(true);
        HexTabPanel chars = licensed("chars");
        // Char elements show their character whatever the charset. A surrogate pair is shown whole
        // at its first index, and its second index shows nothing.
        assertEquals("\u263a", Rows.characters(chars.cache(), CharsetMode.ASCII, 4));
        assertEquals("\ud83d\ude00", Rows.characters(chars.cache(), CharsetMode.ASCII, 12));
        assertEquals("", Rows.characters(chars.cache(), CharsetMode.ASCII, 13));
    }

    @Test
    void selectionByMouseAndKeysAndCopyAsHex() throws Exception {
        HexTabPanel text = ex.open("text");
        // At 16 per row, row r column c is offset 16r + c.
        Edt.run(() -> text.perRowCombo().setSelectedItem(16));
        HexView view = text.view();
        click(view, 2, 0, 0);
        click(view, 5, 1, InputEvent.SHIFT_DOWN_MASK);
        // The click sets offset 2, and the shift-click reaches row 1 column 5, offset 21, so the
        // selection is 2 to 21, 20 bytes.
        assertEquals("Selection: offset 0x2 (2), length 20 bytes (0x14)", text.selectionText());
        key(view, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
        assertEquals(20, view.selection().caret());
        // END without shift moves to the last offset of row 1, 31, and collapses the selection
        // there.
        key(view, KeyEvent.VK_END, 0);
        assertEquals(31, view.selection().start());
        key(view, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
        // Shift+HOME moves the caret to row 2's first offset, 32, so the selection from the anchor
        // at 31 is 2 bytes.
        key(view, KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK);
        assertEquals("Selection: offset 0x1F (31), length 2 bytes", text.selectionText());
        key(view, KeyEvent.VK_PAGE_DOWN, 0);
        // Page down stops at the last offset, 42.
        assertEquals(42, view.selection().caret());
        key(view, KeyEvent.VK_TAB, 0);
        assertEquals(HexView.Area.TEXT, view.area());
        key(view, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        assertEquals(43, view.selection().length());
        key(view, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        assertTrue(clipboard().startsWith("48 65 6C 6C 6F 2C 20 48 65 78"));
        // 43 two-digit cells joined by single spaces give 43 × 3 − 1 = 128 characters.
        assertEquals(43 * 3 - 1, clipboard().length());
        assertEquals("Copied 43 bytes as Hex.", text.messageText());
    }

    @Test
    void goToOffset() throws Exception {
        HexTabPanel big = licensed("big");
        Edt.run(() -> {
            big.gotoField().setText("0x1F0");
            // Posting the field's action runs go-to, as Enter would.
            big.gotoField().postActionEvent();
        });
        assertEquals(0x1F0, big.view().selection().start());
        assertEquals("", big.messageText());
        Edt.run(() -> big.goTo("100"));
        assertEquals(100, big.view().selection().start());
        // Text without a 0x prefix is read as decimal, and the message shows the hex form.
        assertEquals("Go to: 100 was read as decimal, offset 0x64. For hex, type 0x100.", big.messageText());
        Edt.run(() -> big.goTo("zz"));
        assertEquals("Not an offset: zz", big.findStatusText());
        assertTrue(big.messageText().startsWith("Go to offset: 'zz' is not a number."));
        Edt.run(() -> big.goTo("0x19000"));
        // 0x19000 is 102,400, one past the last shown offset 0x18FFF, so it is refused and the
        // selection stays at 100.
        assertEquals("Go to offset: 0x19000 is outside the shown range 0x00000000–0x00018FFF.", big.messageText());
        assertEquals(100, big.view().selection().start());
    }

    @Test
    void findHexAndTextNextPreviousAndStop() throws Exception {
        HexTabPanel text = licensed("text");
        // With no selection, the first find starts from offset 0.
        Edt.run(() -> text.view().selection().clear());
        HexTabPanel.FindResult r = Edt.call(() -> text.find("48 65", Finder.Mode.HEX, true)).get();
        assertEquals(0, r.index());
        assertEquals("Match 1 of 2", text.findStatusText());
        // The same pattern without spaces, searched forward from the match at 0, finds the one at
        // 7.
        assertEquals(7, Edt.call(() -> text.find("4865", Finder.Mode.HEX, true)).get().index());
        assertEquals("Match 2 of 2", text.findStatusText());
        assertEquals(0, Edt.call(() -> text.find("48 65", Finder.Mode.HEX, false)).get().index());
        r = Edt.call(() -> text.find("Grüße", Finder.Mode.TEXT, true)).get();
        assertEquals(17, r.index());
        // In UTF-8, G, r, ü (2 bytes), ß (2 bytes) and e make 7 bytes. A text find selects them in
        // the TEXT area.
        assertEquals(7, text.view().selection().length());
        assertEquals(HexView.Area.TEXT, text.view().area());
        Edt.call(() -> text.find("Grüße", Finder.Mode.TEXT, true)).get();
        // The next search starts after the match at 17, from 18 = 0x12, and finds nothing more.
        assertEquals("No match after 0x00000012 (1 in total)", text.findStatusText());
        Edt.call(() -> text.find("486", Finder.Mode.HEX, true)).get();
        assertEquals("A hex pattern needs two digits per byte", text.findStatusText());

        HexTabPanel big = licensed("big");
        r = Edt.call(() -> {
            var f = big.find("DE AD BE EF", Finder.Mode.HEX, true);
            // Stopped in the same EDT task that started it, so the search cannot finish before the
            // stop.
            big.stopFind();
            return f;
        }).get();
        assertEquals(HexTabPanel.FIND_STOPPED, r.message());
        assertEquals(HexTabPanel.FIND_STOPPED, big.findStatusText());
    }

    @Test
    void copyAsFormatsForBytesAndInts() throws Exception {
        HexTabPanel text = licensed("text");
        Edt.run(() -> text.view().select(0, 4, HexView.Area.HEX));
        assertEquals("48656C6C", Edt.call(() -> text.copyAs(CopyFormat.HEX_STRING)));
        assertEquals("SGVsbA==", Edt.call(() -> text.copyAs(CopyFormat.BASE64)));
        assertEquals("new byte[] {0x48, 0x65, 0x6C, 0x6C}", Edt.call(() -> text.copyAs(CopyFormat.JAVA)));
        assertEquals("byteArrayOf(0x48, 0x65, 0x6C, 0x6C)", Edt.call(() -> text.copyAs(CopyFormat.KOTLIN)));
        // copyAs also places its text on the clipboard, as read here.
        assertEquals("new byte[] { 0x48, 0x65, 0x6C, 0x6C }", clipboardAfter(text, CopyFormat.CSHARP));

        HexTabPanel ints = licensed("ints");
        Edt.run(() -> ints.view().select(0, 2, HexView.Area.HEX));
        assertEquals("new int[] {0x00000001, 0xFFFFFFFF}", Edt.call(() -> ints.copyAs(CopyFormat.JAVA)));
        // 0xFFFFFFFF does not fit Kotlin's Int literal, so it is written with toInt().
        assertEquals("intArrayOf(0x00000001, 0xFFFFFFFF.toInt())", Edt.call(() -> ints.copyAs(CopyFormat.KOTLIN)));
        assertEquals("AAAAAf////8=", Edt.call(() -> ints.copyAs(CopyFormat.BASE64)));
    }

    private static String clipboardAfter(HexTabPanel panel, CopyFormat format) throws Exception {
        Edt.call(() -> panel.copyAs(format));
        return clipboard();
    }

    @Test
    void saveSelectionAndWholeArrayAndStop(@TempDir Path dir) throws Exception {
        HexTabPanel big = licensed("big");
        // The array big holds: element i is (byte) i, wrapping every 256.
        byte[] expected = new byte[100 * 1024];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) i;
        }
        Edt.run(() -> big.view().select(0x100, 0x100, HexView.Area.HEX));
        Path part = dir.resolve("part.bin");
        // The selection is 0x100 bytes from offset 0x100, and the future returns the number of
        // bytes written.
        assertEquals(0x100, Edt.call(() -> big.saveTo(part, true)).get());
        assertArrayEquals(Arrays.copyOfRange(expected, 0x100, 0x200), Files.readAllBytes(part));
        Path whole = dir.resolve("whole.bin");
        assertEquals(expected.length, Edt.call(() -> big.saveTo(whole, false)).get());
        assertArrayEquals(expected, Files.readAllBytes(whole));
        // The save's message is posted to the EDT, so it is flushed before being read.
        Edt.flush();
        assertEquals("Saved 102,400 bytes to " + whole + ".", big.messageText());

        Path kept = dir.resolve("kept.bin");
        Files.writeString(kept, "old");
        // The debugger's thread is kept busy until after the stop, so the save cannot finish first.
        CountDownLatch busy = new CountDownLatch(1);
        ((JavaDebugProcess) ex.session.getDebugProcess()).getDebuggerSession().getProcess().getManagerThread()
                .invokeCommand(new DebuggerCommand() {
                    @Override
                    public void action() {
                        try {
                            busy.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }

                    @Override
                    public void commandCancelled() {
                    }
                });
        var stopped = Edt.call(() -> {
            // Started and stopped in one EDT task while the debugger thread is still blocked.
            var f = big.saveTo(kept, false);
            big.stopSave();
            return f;
        });
        busy.countDown();
        // The stopped save's future completes with an exception.
        assertThrows(Exception.class, stopped::join);
        Edt.flush();
        assertEquals("old", Files.readString(kept));
        assertEquals("Save stopped. kept.bin was not changed.", big.messageText());
        try (var files = Files.list(dir)) {
            // Only part.bin, whole.bin and kept.bin exist, so the stopped save left no other file
            // in the folder.
            assertEquals(3, files.count());
        }
    }

    @Test
    void inspectorReadsTheSelectedBytes() throws Exception {
        HexTabPanel text = licensed("text");
        Edt.run(() -> text.view().select(0, 4, HexView.Area.HEX));
        List<String> rows = inspector(text);
        // The first byte 0x48 is 72. A single byte has no little-endian reading, so that column is
        // empty.
        assertEquals("int8|72|", rows.get(0));
        // Worked: bytes 48 65 6C 6C read 0x48656C6C = 1214606444 big-endian and 0x6C6C6548 =
        // 1819043144 little-endian.
        assertTrue(rows.contains("int32|1214606444|1819043144"));
        assertTrue(rows.contains("UTF-8|Hell|"));
        // On an int[] tab the inspector shows its message instead of rows.
        assertTrue(inspector(licensed("ints")).get(0).contains("The data inspector reads byte views"));
    }

    @Test
    void freeTierLimitsAndLocks() throws Exception {
        // Unlicensed, since the previous test cleared the licence.
        HexTabPanel big = ex.open("big");
        assertEquals(65_536, big.cache().length());
        assertFalse(big.noticeAboveTheDump());
        // 65,536 of the array's 102,400 bytes are loaded, and the notice says so.
        assertTrue(big.noticeText().startsWith("Showing the first 65,536 bytes (64 KB) of 102,400."));
        assertEquals("", big.lockedToolsText());

        HexTabPanel ints = ex.open("ints");
        assertTrue(ints.noticeAboveTheDump());
        assertEquals(Licence.lockedLine("Viewing int[] arrays"), ints.noticeText());
        // The locked int[] type loads nothing and shows its notice above the dump.
        assertEquals(0, ints.cache().length());

        HexTabPanel text = ex.open("text");
        Edt.run(() -> text.view().select(0, 4, HexView.Area.HEX));
        // Locked tools: copy returns null, find has nothing to search, and the save's future
        // fails.
        assertNull(Edt.call(() -> text.copyAs(CopyFormat.JAVA)));
        assertEquals("Nothing to search", Edt.call(() -> text.find("48", Finder.Mode.HEX, true)).get().message());
        assertThrows(CompletionException.class, () -> Edt.call(() -> text.saveTo(Path.of("x"), false)).join());

        // Get a licence or trial opens the registration, which this host cannot serve.
        ActionLink link = Edt.all(ints, ActionLink.class).get(0);
        Edt.run(link::doClick);
        // Finds the showing dialog by its title and closes it, so it does not outlive the test.
        JDialog said = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && d.isShowing()
                && "Hexgrain licence".equals(d.getTitle())).map(JDialog.class::cast).findFirst().orElseThrow();
        Edt.run(said::dispose);
    }
}
