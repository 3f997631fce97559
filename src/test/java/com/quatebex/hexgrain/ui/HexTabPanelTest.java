/*
 * The tab's own rules on in-memory values: a failed row read is explained until a later read
 * succeeds, an empty value says so, and the inspector reads a selection beyond the loaded rows.
 */
package com.quatebex.hexgrain.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.quatebex.hexgrain.Edt;
import com.quatebex.hexgrain.ExampleSession;
import com.quatebex.hexgrain.core.ElementSource;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.MemorySource;
import com.quatebex.hexgrain.core.ReadException;
import com.quatebex.hexgrain.licence.Licence;
import com.quatebex.hexgrain.support.Resolution;
import com.quatebex.hexgrain.support.Shape;

import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Builds HexTabPanels directly on in-memory or failing ElementSources, without a debugger, through
 * the panel helper on the EDT. Row loads are asynchronous, so each check that depends on loaded
 * rows settles the panel first. Every panel is created under a shared parent Disposable, and
 * disposing that parent after each test disposes them; the licence is reset at the same time.
 */
class HexTabPanelTest {

    /**
     * A plain byte[] array shape used for every panel here.
     */
    private static final Shape BYTES = new Shape(Shape.Kind.ARRAY, ElementType.JAVA_BYTE, "byte[]", false);
    /**
     * Parent of every panel made in a test; disposing it after the test disposes them.
     */
    private final Disposable parent = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Licence.setForTests(null);
        Disposer.dispose(parent);
    }

    /**
     * Builds the panel on the EDT and gives it a resolution covering the whole source, from 0 to
     * its length.
     */
    private HexTabPanel panel(ElementSource source) throws Exception {
        return Edt.call(() -> {
            HexTabPanel p = new HexTabPanel(null, "value", parent);
            p.applyResolution(Resolution.of(BYTES, source, 0, source.length(), null));
            return p;
        });
    }

    @Test
    void failedReadIsExplainedUntilALaterReadSucceeds() throws Exception {
        MemorySource bytes = MemorySource.ofBytes(new byte[100]);
        // A one-element array, so the anonymous source can see the flag change between reads.
        boolean[] down = {true};
        ElementSource flaky = new ElementSource() {
            @Override
            public @NotNull ElementType type() {
                return ElementType.JAVA_BYTE;
            }

            @Override
            public long length() {
                return bytes.length();
            }

            @Override
            public long @NotNull [] read(long offset, int count) throws ReadException {
                if (down[0]) {
                    throw new ReadException("the wire is down");
                }
                return bytes.read(offset, count);
            }
        };
        HexTabPanel p = panel(flaky);
        ExampleSession.settle(p);
        // The failed row read is reported together with the offset of the rows it tried.
        assertEquals("Could not read rows at 0x00000000: the wire is down", p.messageText());
        down[0] = false;
        // Reapplies the same resolution with the flag set to true, which makes the panel read the
        // rows again.
        Edt.run(() -> p.applyResolution(p.resolution(), true));
        ExampleSession.settle(p);
        assertEquals("", p.messageText());
        assertEquals(0, p.cache().get(99));

        HexTabPanel empty = panel(MemorySource.ofBytes(new byte[0]));
        // An empty source is reported when the panel is built, with no settle needed.
        assertEquals("'value' is empty: byte[] of length 0.", empty.messageText());
    }

    @Test
    void inspectorReadsASelectionBeyondTheLoadedRows() throws Exception {
        Licence.setForTests(true);
        // Twice COUNT_LIMIT elements, so offsets near 1,500,000 lie outside the rows loaded after
        // settling.
        byte[] data = new byte[HexTabPanel.COUNT_LIMIT * 2];
        data[1_500_001] = 1;
        HexTabPanel p = panel(MemorySource.ofBytes(data));
        ExampleSession.settle(p);
        assertTrue(!p.cache().isLoaded(1_500_000));
        JTable table = Edt.all(p.inspector(), JTable.class).get(0);
        // Selects bytes 00 01. As int16 they read 1 big-endian and 0x0100 = 256 little-endian,
        // which is the int16 line in row 2 of the inspector.
        Edt.run(() -> p.view().select(1_500_000, 2, HexView.Area.HEX));
        ExampleSession.waitFor(() -> table.getRowCount() > 0, "the inspector's rows");
        assertEquals("int16 1 256", Edt.call(() -> table.getValueAt(2, 0) + " " + table.getValueAt(2, 1)
                + " " + table.getValueAt(2, 2)));
    }
}
