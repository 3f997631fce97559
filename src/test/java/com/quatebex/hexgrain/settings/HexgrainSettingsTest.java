/*
 * The Settings page, as plugin.xml registers it, shows the stored values, marks and applies
 * changes, resets, and the host keeps the values in hexgrain.xml between runs; stored values
 * outside the allowed sets read back clamped.
 */
package com.quatebex.hexgrain.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.ui.ComboBox;
import com.quatebex.hexgrain.Edt;
import com.quatebex.hexgrain.core.CharsetMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.PluginLoader;

class HexgrainSettingsTest {

    private static final Path FILE = ApplicationImpl.configDir().resolve("hexgrain.xml");

    /** Starts and leaves each test with a new host and no stored settings. */
    @BeforeEach
    @AfterEach
    void restart() throws Exception {
        ApplicationManager.getApplication().dispose();
        Files.deleteIfExists(FILE);
    }

    /** The page the Settings dialog shows: plugin.xml's applicationConfigurable, as the host loads it. */
    private static Configurable page() throws Exception {
        Configurable page = PluginLoader.load(PluginLoader.JAVA).configurables().get(0);
        assertEquals("Hexgrain", page.getDisplayName());
        return page;
    }

    @Test
    void settingsPageAppliesResetsAndIsKeptBetweenRuns() throws Exception {
        Configurable page = page();
        JComponent form = Edt.call(page::createComponent);
        List<ComboBox> combos = Edt.all(form, ComboBox.class);
        JSpinner limit = Edt.all(form, JSpinner.class).get(0);
        assertEquals(16, combos.get(0).getSelectedItem());
        assertEquals(8, combos.get(1).getSelectedItem());
        assertEquals(CharsetMode.ASCII, combos.get(2).getSelectedItem());
        assertEquals(10, limit.getValue());
        assertFalse(page.isModified());

        Edt.run(() -> {
            combos.get(0).setSelectedItem(32);
            combos.get(2).setSelectedItem(CharsetMode.UTF_8);
            limit.setValue(30);
        });
        assertTrue(page.isModified());
        Edt.run(page::apply);
        assertFalse(page.isModified());
        assertEquals(32, HexgrainSettings.getInstance().bytesPerRow());

        Edt.run(() -> combos.get(1).setSelectedItem(16));
        Edt.run(page::reset);
        assertEquals(8, combos.get(1).getSelectedItem());

        // The host's exit writes hexgrain.xml; the next start reads it back.
        ApplicationManager.getApplication().dispose();
        assertTrue(Files.readString(FILE).contains("UTF_8"));
        HexgrainSettings next = HexgrainSettings.getInstance();
        assertEquals(32, next.bytesPerRow());
        assertEquals(CharsetMode.UTF_8, next.charset());
        assertEquals(30_000, next.readLimitMillis());
    }

    @Test
    void storedValuesOutsideTheChoicesReadBackClamped() throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "<application><component name=\"Hexgrain\">"
                + "<option name=\"bytesPerRow\" value=\"64\"/><option name=\"columns\" value=\"12\"/>"
                + "<option name=\"charset\" value=\"EBCDIC\"/><option name=\"readLimitSeconds\" value=\"500\"/>"
                + "</component></application>");
        HexgrainSettings s = HexgrainSettings.getInstance();
        assertEquals(16, s.bytesPerRow());
        assertEquals(8, s.columns());
        assertEquals(CharsetMode.ASCII, s.charset());
        assertEquals(120_000, s.readLimitMillis());
        s.getState().readLimitSeconds = 0;
        assertEquals(1_000, s.readLimitMillis());

        // The page shows the clamped values and does not count them as a change.
        Configurable page = page();
        JComponent form = Edt.call(page::createComponent);
        assertEquals(1, Edt.all(form, JSpinner.class).get(0).getValue());
        assertFalse(page.isModified());
    }
}
