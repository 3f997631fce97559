/*
 * A licence change: an open tab re-applies itself when the licence turns on or off,
 * showing or hiding the licensed tools, the data inspector and the locked line.
 */
package com.quatebex.hexgrain.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.quatebex.hexgrain.Edt;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.MemorySource;
import com.quatebex.hexgrain.licence.Licence;
import com.quatebex.hexgrain.support.Resolution;
import com.quatebex.hexgrain.support.Shape;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LicenceChangeTest {

    /**
     * Owns the panel built in the test; disposing it in tearDown releases the panel after each
     * test.
     */
    private final Disposable parent = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Puts the licence override back to null so the true and false forced in the test do not
        // reach later tests.
        Licence.setForTests(null);
        Disposer.dispose(parent);
    }

    @Test
    void licenceChangeReappliesAnOpenTab() throws Exception {
        MemorySource bytes = MemorySource.ofBytes("Hexgrain".getBytes());
        // The panel is built and its first resolution applied on the event thread, and Edt.call
        // hands the panel back to the test.
        HexTabPanel panel = Edt.call(() -> {
            HexTabPanel p = new HexTabPanel(null, "bytes", parent);
            // A byte-array shape over all 8 bytes of "Hexgrain", from offset 0 to the source's
            // length.
            p.applyResolution(Resolution.of(new Shape(Shape.Kind.ARRAY, ElementType.JAVA_BYTE, "byte[]", false),
                    bytes, 0, bytes.length(), null));
            return p;
        });
        // With no licence set yet, the tab starts in its locked state.
        assertFalse(panel.licensedToolsVisible());
        assertFalse(panel.inspectorShown());
        assertEquals(Licence.lockedLine(HexTabPanel.LOCKED_TOOLS), panel.lockedToolsText());

        Licence.setForTests(true);
        // Flushing the event thread lets the tab's re-apply run before the panel is read.
        Edt.flush();
        assertTrue(panel.licensedToolsVisible());
        assertTrue(panel.inspectorShown());
        assertEquals("", panel.lockedToolsText());

        // Turning the licence off must bring back exactly the locked state seen at the start.
        Licence.setForTests(false);
        Edt.flush();
        assertFalse(panel.licensedToolsVisible());
        assertFalse(panel.inspectorShown());
        assertEquals(Licence.lockedLine(HexTabPanel.LOCKED_TOOLS), panel.lockedToolsText());
    }
}
