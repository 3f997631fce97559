/*
 * Shows the data inspector beside the dump: a table of the rows Inspector.inspect makes of the
 * selected bytes, one row per reading with its big-endian and little-endian values. A row whose
 * two orders agree shows its value once. With no bytes the panel asks for a selection, and
 * showMessage puts a message in place of the rows.
 */
package com.quatebex.hexgrain.ui;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;
import com.quatebex.hexgrain.core.Inspector;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jetbrains.annotations.NotNull;

/**
 * The data inspector: numbers, bits and text for the selected bytes.
 */
public final class InspectorPanel extends JPanel {

    /** Shown while nothing is selected. */
    static final String HINT = "Select bytes in the dump to inspect them.";

    private final DefaultTableModel rows = new DefaultTableModel(
            new Object[]{"", "Big-endian", "Little-endian"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JBScrollPane table = new JBScrollPane(new JTable(rows));
    private final JBLabel message = new JBLabel(HINT);

    public InspectorPanel() {
        super(new BorderLayout());
        message.setBorder(JBUI.Borders.empty(4));
        add(message, BorderLayout.NORTH);
        add(table, BorderLayout.CENTER);
        showMessage(HINT);
    }

    /** Lists the readings of {@code bytes}; no bytes shows the hint. */
    public void show(byte @NotNull [] bytes) {
        if (bytes.length == 0) {
            showMessage(HINT);
            return;
        }
        rows.setRowCount(0);
        for (Inspector.Row r : Inspector.inspect(bytes)) {
            // A reading that does not depend on the byte order is written once.
            rows.addRow(new Object[]{r.label(), r.bigEndian(), r.sameInBothOrders() ? "" : r.littleEndian()});
        }
        message.setVisible(false);
        table.setVisible(true);
        revalidate();
        repaint();
    }

    /** Shows {@code text} in place of the rows. */
    public void showMessage(@NotNull String text) {
        rows.setRowCount(0);
        message.setText("<html>" + StringUtil.escapeXmlEntities(text) + "</html>");
        message.setVisible(true);
        table.setVisible(false);
        revalidate();
        repaint();
    }
}
