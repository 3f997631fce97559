/*
 * Builds the settings form, fills it from HexgrainSettings and writes it back. createComponent
 * creates the controls and calls reset, isModified compares them with the normalised getters, and
 * apply stores the selections into the settings' live State. The licence row is chosen once, when
 * the form is built, from Licence.isLicensed.
 */
package com.quatebex.hexgrain.settings;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.components.ActionLink;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.quatebex.hexgrain.core.CharsetMode;
import com.quatebex.hexgrain.licence.Licence;
import com.quatebex.hexgrain.ui.LockedLine;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * The Hexgrain settings page, with the licence state and a link to reviews.
 */
public final class HexgrainConfigurable implements Configurable {

    /** Marketplace search for the plugin. */
    public static final String REVIEWS_URL =
            "https://plugins.jetbrains.com/search?search=Hexgrain";

    /**
     * Assigned only in createComponent; isModified, apply and reset all read these fields, so
     * createComponent must run first.
     */
    private ComboBox<Integer> bytesPerRow;
    private ComboBox<Integer> columns;
    private ComboBox<CharsetMode> charset;
    private JSpinner readLimit;

    @Override
    public @Nls String getDisplayName() {
        return "Hexgrain";
    }

    @Override
    public @Nullable JComponent createComponent() {
        // The choices match the values HexgrainSettings accepts; any other stored value reads back
        // as a default, so these combos can always show it.
        bytesPerRow = new ComboBox<>(new Integer[]{8, 16, 32});
        columns = new ComboBox<>(new Integer[]{4, 8, 16, 32});
        charset = new ComboBox<>(CharsetMode.values());
        // The default of 10 mirrors the State default.
        readLimit = new JSpinner(new SpinnerNumberModel(10, HexgrainSettings.MIN_READ_LIMIT_S,
                HexgrainSettings.MAX_READ_LIMIT_S, 1));

        JPanel licence = new JPanel(new BorderLayout());
        if (Licence.isLicensed()) {
            licence.add(new JBLabel(
                    "Licensed. Every feature is on; updates are included and nothing renews."),
                    BorderLayout.CENTER);
        } else {
            licence.add(new LockedLine(
                    "Free: byte arrays up to 64 KB. Arrays of any size, more types, the data inspector, find, copy as and save need a licence: "
                            + Licence.PRICE + ".", 300),
                    BorderLayout.CENTER);
        }

        ActionLink reviews = new ActionLink(
                "Rate or review Hexgrain on JetBrains Marketplace",
                e -> BrowserUtil.browse(REVIEWS_URL));
        reviews.setExternalLinkIcon();

        JPanel panel = FormBuilder.createFormBuilder()
                .addLabeledComponent("Bytes per row (byte arrays):", bytesPerRow)
                .addLabeledComponent("Columns (short, int and long arrays):", columns)
                .addLabeledComponent("Characters column:", charset)
                .addLabeledComponent("Read time limit (seconds):", readLimit)
                .addComponentToRightColumn(new JBLabel(
                        "A longer read stops, and the tab says why."), 0)
                .addSeparator()
                .addLabeledComponent("Licence:", licence)
                .addComponent(reviews)
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel();
        panel.setBorder(JBUI.Borders.empty(4));
        // Fills the new controls from the stored settings before the panel is returned.
        reset();
        return panel;
    }

    @Override
    public boolean isModified() {
        HexgrainSettings s = HexgrainSettings.getInstance();
        // Compares against the normalised getters, so an out-of-range stored value does not mark
        // the page modified. For example, a stored readLimitSeconds of 500 is shown as 120 and
        // compares equal to 120.
        return !bytesPerRow.getSelectedItem().equals(s.bytesPerRow())
                || !columns.getSelectedItem().equals(s.columns())
                || charset.getSelectedItem() != s.charset()
                || (int) readLimit.getValue() != (int) (s.readLimitMillis() / 1000);
    }

    @Override
    public void apply() {
        // getState returns the live State, so these writes take effect at once and are what the
        // platform persists; no separate save call is made.
        HexgrainSettings.State st = HexgrainSettings.getInstance().getState();
        st.bytesPerRow = (Integer) bytesPerRow.getSelectedItem();
        st.columns = (Integer) columns.getSelectedItem();
        // Stored by enum name, which is what charset() parses back with valueOf.
        st.charset = ((CharsetMode) charset.getSelectedItem()).name();
        st.readLimitSeconds = (Integer) readLimit.getValue();
    }

    @Override
    public void reset() {
        HexgrainSettings s = HexgrainSettings.getInstance();
        bytesPerRow.setSelectedItem(s.bytesPerRow());
        columns.setSelectedItem(s.columns());
        charset.setSelectedItem(s.charset());
        // Converts milliseconds back to seconds. The getter always gives a whole number of seconds
        // between 1 and 120, so nothing is lost.
        readLimit.setValue((int) (s.readLimitMillis() / 1000));
    }
}
