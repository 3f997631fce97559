/*
 * Draws a scrollable hex dump from a PageCache, with an offset gutter, hex cells and an optional
 * text column. Vertical scrolling is the component's own topRow, because the view always fills the
 * viewport height, and only horizontal scrolling goes through the viewport. Mouse and key handlers
 * update the shared Selection and the active Area, then call selectionUpdated to repaint and
 * notify the Listener. fireVisible tells the Listener which rows are on screen whenever topRow,
 * the model, the row width or the height changes. All pixel positions are derived from the width
 * of the editor font's '0' glyph.
 */
package com.quatebex.hexgrain.ui;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.quatebex.hexgrain.core.CharsetMode;
import com.quatebex.hexgrain.core.ElementType;
import com.quatebex.hexgrain.core.PageCache;
import com.quatebex.hexgrain.core.Rows;
import com.quatebex.hexgrain.core.Selection;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hex dump canvas: offset gutter, hex cells, text column; the font is
 * the editor's monospace font so cell metrics are fixed.
 */
public final class HexView extends JComponent implements Scrollable {

    public enum Area { HEX, TEXT }

    public interface Listener {
        void visibleRowsChanged(long first, long last);
        void selectionChanged();
        void contextMenu(@NotNull MouseEvent e);
    }

    static final Color CHANGED_BG = new JBColor(new Color(0xFFD9A0), new Color(0x6B4A1A));
    static final Color CHANGED_FG = new JBColor(new Color(0x9A3A00), new Color(0xFFC66D));

    /**
     * A greyed view drops the changed colour and uses GREY_FG, except for selected cells, which
     * keep the normal foreground.
     */
    static Color textColor(boolean selected, boolean changed, boolean greyed) {
        if (greyed) return selected ? UIUtil.getTreeForeground() : GREY_FG;
        return changed ? CHANGED_FG : UIUtil.getTreeForeground();
    }
    static final Color SELECTION_BG = new JBColor(new Color(0xA6D2FF), new Color(0x2F65CA));
    /** Mirror of the active column's selection in the other column. */
    static final Color MIRROR_BG = new JBColor(new Color(0xD5E8FF), new Color(0x264578));
    static final Color OFFSET_FG = new JBColor(new Color(0x808080), new Color(0x8C8C8C));
    static final Color UNREAD_FG = new JBColor(new Color(0xC0C0C0), new Color(0x5A5A5A));
    static final Color GREY_FG = new JBColor(new Color(0x9A9A9A), new Color(0x6E6E6E));

    private @Nullable PageCache cache;
    private long base;
    private int perRow = 16;
    private CharsetMode charset = CharsetMode.ASCII;
    private boolean greyed;
    private long topRow;
    private final Selection selection = new Selection();
    private @NotNull Area area = Area.HEX;
    private @Nullable Listener listener;

    /**
     * The last row range reported to the listener. Starting at -1 makes the first non-forced call
     * always report.
     */
    private long lastFirst = -1, lastLast = -1;

    public HexView() {
        setFocusable(true);
        setOpaque(true);
        // Tab switches between the hex and text columns, so it must reach handleKey instead of
        // moving the focus.
        setFocusTraversalKeysEnabled(false);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Focus is taken on every press so that later key presses reach handleKey.
                requestFocusInWindow();
                // The popup trigger is checked on both press and release, because Swing reports it
                // on different events depending on the platform.
                if (e.isPopupTrigger()) {
                    popup(e);
                    return;
                }
                if (!SwingUtilities.isLeftMouseButton(e)) return;
                Hit hit = hit(e.getX(), e.getY());
                if (hit == null) return;
                area = hit.area;
                // Shift extends the selection only when one already exists; otherwise the clicked
                // cell becomes a one-cell selection.
                if (e.isShiftDown() && !selection.isEmpty()) selection.extendTo(hit.index);
                else selection.set(hit.index, hit.index);
                selectionUpdated();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) popup(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e) || selection.isEmpty()) return;
                // Dragging above or below the component scrolls one row per motion event. The
                // point is then clamped inside the bounds, so the selection keeps following the
                // pointer.
                if (e.getY() < 0) scrollRows(-1);
                else if (e.getY() > getHeight()) scrollRows(1);
                Hit hit = hit(Math.max(0, Math.min(getWidth() - 1, e.getX())),
                        Math.max(0, Math.min(getHeight() - 1, e.getY())));
                if (hit != null) {
                    selection.extendTo(hit.index);
                    selectionUpdated();
                }
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Each wheel notch scrolls three rows, and a negative rotation scrolls up.
                scrollRows(e.getWheelRotation() * 3L);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                handleKey(e);
            }
        });
    }

    private void popup(MouseEvent e) {
        Hit hit = hit(e.getX(), e.getY());
        // Right-clicking inside the current selection keeps it. Right-clicking outside it first
        // selects the clicked cell, so the menu acts on that cell.
        if (hit != null && !selection.contains(hit.index)) {
            area = hit.area;
            selection.set(hit.index, hit.index);
            selectionUpdated();
        }
        if (listener != null) listener.contextMenu(e);
    }

    public void setListener(@Nullable Listener listener) { this.listener = listener; }

    /**
     * Forces a visible-rows event even when the range is unchanged, because the cache behind those
     * rows is new.
     */
    public void setModel(@Nullable PageCache cache, long base) {
        this.cache = cache;
        this.base = base;
        selection.clamp(length());
        clampTop();
        fireVisible(true);
        repaint();
    }

    public @Nullable PageCache cache() { return cache; }
    public long base() { return base; }

    public void setPerRow(int perRow) {
        // The first visible element is kept across the change. For example, topRow 10 at 16 per
        // row is element 160, which becomes topRow 5 at 32 per row.
        long first = topRow * this.perRow;
        this.perRow = perRow;
        topRow = first / perRow;
        clampTop();
        fireVisible(true);
        // revalidate is needed because the preferred width depends on perRow.
        revalidate();
        repaint();
    }

    public int perRow() { return perRow; }

    public void setCharset(@NotNull CharsetMode charset) { this.charset = charset; repaint(); }
    public @NotNull CharsetMode charset() { return charset; }

    public void setGreyed(boolean greyed) { this.greyed = greyed; repaint(); }
    public boolean isGreyed() { return greyed; }

    public @NotNull Selection selection() { return selection; }
    public @NotNull Area area() { return area; }

    public void setArea(@NotNull Area area) { this.area = area; repaint(); }

    public long length() { return cache == null ? 0 : cache.length(); }
    public long rowCount() { return Rows.rowCount(length(), perRow); }

    public long topRow() { return topRow; }

    /**
     * Returns at least 1, even before layout when the height is 0.
     */
    public int visibleRows() { return Math.max(1, getHeight() / lineHeight()); }

    /**
     * For example, 100 rows with 20 visible gives a maximum topRow of 80, so the last page is
     * always full when possible.
     */
    public long maxTopRow() { return Math.max(0, rowCount() - visibleRows()); }

    /**
     * The listener and repaint fire only if the clamped value actually moved.
     */
    public void setTopRow(long row) {
        long old = topRow;
        topRow = row;
        clampTop();
        if (old != topRow) {
            fireVisible(false);
            repaint();
        }
    }

    public void scrollRows(long delta) { setTopRow(topRow + delta); }

    /**
     * Scrolls only when the row is off screen, and then leaves min(3, visibleRows/4) rows of
     * context above it: 3 rows with 20 visible, 2 rows with 8 visible.
     */
    public void reveal(long index) {
        long row = index / perRow;
        if (row < topRow || row >= topRow + visibleRows()) {
            setTopRow(Math.max(0, row - Math.min(3, visibleRows() / 4)));
        }
    }

    /**
     * The end is inclusive, so start 4 with length 3 selects 4 through 6. A length of zero or less
     * clears the selection.
     */
    public void select(long start, long length, @NotNull Area area) {
        if (length <= 0) selection.clear();
        else selection.set(start, start + length - 1);
        this.area = area;
        reveal(start);
        selectionUpdated();
    }

    private void clampTop() { topRow = Math.max(0, Math.min(topRow, maxTopRow())); }

    private void selectionUpdated() {
        repaint();
        if (listener != null) listener.selectionChanged();
    }

    public void fireVisible(boolean force) {
        if (listener == null) return;
        long first = topRow;
        // Includes the partially visible row below the last full row, because paintComponent draws
        // through topRow + visibleRows. For example, topRow 10, 20 visible and 100 rows report
        // (10, 31).
        long last = Math.min(rowCount(), topRow + visibleRows() + 1);
        if (force || first != lastFirst || last != lastLast) {
            lastFirst = first;
            lastLast = last;
            listener.visibleRowsChanged(first, last);
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Only a height change alters visibleRows and maxTopRow, so width changes skip clamping
        // and notification.
        boolean changed = height != getHeight();
        super.setBounds(x, y, width, height);
        if (changed) {
            clampTop();
            fireVisible(false);
        }
    }

    // -- geometry ------------------------------------------------------------

    @NotNull Font font() {
        Font f = EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN);
        // Uses a 13-point Monospaced font when the global scheme returns no plain font.
        return f != null ? f : JBUI.Fonts.create("Monospaced", 13);
    }

    private FontMetrics metrics() { return getFontMetrics(font()); }

    /**
     * The width of one glyph is used for every column, which relies on the font being monospaced.
     */
    int charWidth() { return metrics().charWidth('0'); }

    /**
     * Adds two scaled pixels of spacing to the font's line height.
     */
    int lineHeight() { return metrics().getHeight() + JBUI.scale(2); }

    /**
     * With no model, geometry is computed as for Java bytes.
     */
    private ElementType type() { return cache == null ? ElementType.JAVA_BYTE : cache.source().type(); }

    private boolean hasText() { ElementType t = type(); return t.isByteView() || t.isChar(); }

    /**
     * Digits are sized from the largest offset, base + length, so every row's offset has the same
     * width.
     */
    int offsetDigits() { return Rows.offsetDigits(base + length()); }

    /** Left edge of the first hex cell, in pixels. */
    int hexX() { return JBUI.scale(8) + (offsetDigits() + 2) * charWidth(); }

    int cellX(int col) {
        int cw = charWidth();
        int digits = type().hexDigits();
        int gaps = type().isByteView() ? col / 8 : 0;  // a wider gap every 8 bytes
        // For example, with 2 hex digits and cw of 8, column 9 sits at hexX + 9*3*8 + 1*8 = hexX +
        // 224. The extra 8 pixels are the gap after byte 8.
        return hexX() + col * (digits + 1) * cw + gaps * cw;
    }

    /** Left edge of the text column, one character after the hex area. */
    int textX() { return cellX(perRow) + charWidth(); }

    /**
     * Each element takes exactly one character width in the text column.
     */
    int textCellX(int col) { return textX() + col * charWidth(); }

    @Override
    public Dimension getPreferredSize() {
        // The width runs to the end of the text column, or of the hex area for types without text,
        // plus a scaled margin. The height of 20 lines is only a preferred size.
        int w = (hasText() ? textCellX(perRow) : cellX(perRow)) + JBUI.scale(8);
        return new Dimension(w, lineHeight() * 20);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // The view always fills the viewport height, so these increments only apply to horizontal
        // scrolling.
        return charWidth() * 3;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Moves a view width less six characters, but never less than one character.
        return Math.max(charWidth(), visibleRect.width - charWidth() * 6);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // The view fills the viewport width only when it fits. Otherwise it keeps its preferred
        // width, and a horizontal scroll bar can appear.
        return getParent() instanceof JViewport vp && vp.getWidth() >= getPreferredSize().width;
    }

    /**
     * Always true, so the viewport never scrolls vertically, and rows are scrolled through topRow
     * instead.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() { return true; }

    // -- hit testing ---------------------------------------------------------

    private record Hit(long index, @NotNull Area area) {}

    private @Nullable Hit hit(int x, int y) {
        if (cache == null || length() == 0) return null;
        long row = topRow + y / lineHeight();
        // Points below the last row snap to the last row.
        if (row >= rowCount()) row = rowCount() - 1;
        int cw = charWidth();
        int col;
        Area a;
        // A point within half a character to the left of the text column already counts as text.
        if (hasText() && x >= textX() - cw / 2) {
            // Integer division truncates toward zero, so a small negative distance such as -3/8
            // gives column 0.
            col = (x - textX()) / cw;
            a = Area.TEXT;
        } else {
            col = 0;
            // Picks the last cell whose left edge, less half a character, is at or before x.
            // Points left of cell 0 therefore fall to column 0.
            for (int c = 0; c < perRow; c++) if (x >= cellX(c) - cw / 2) col = c;
            a = Area.HEX;
        }
        col = Math.max(0, Math.min(perRow - 1, col));
        // A click past the end of a short last row selects the last element. For example, with
        // length 20 and 16 per row, row 1 column 10 gives 26, which becomes 19.
        long index = Math.min(length() - 1, row * (long) perRow + col);
        return new Hit(index, a);
    }

    private void handleKey(KeyEvent e) {
        if (cache == null || length() == 0) return;
        // With no selection, movement starts from the first visible element.
        long caret = selection.isEmpty() ? topRow * perRow : selection.caret();
        long target;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT -> target = caret - 1;
            case KeyEvent.VK_RIGHT -> target = caret + 1;
            case KeyEvent.VK_UP -> target = caret - perRow;
            case KeyEvent.VK_DOWN -> target = caret + perRow;
            // Home goes to the start of the row, so caret 37 at 16 per row goes to 32. Ctrl+Home
            // goes to element 0.
            case KeyEvent.VK_HOME -> target = e.isControlDown() ? 0 : caret - caret % perRow;
            case KeyEvent.VK_END ->
                    target = e.isControlDown() ? length() - 1 : Math.min(length() - 1, caret - caret % perRow + perRow - 1);
            case KeyEvent.VK_PAGE_UP -> target = caret - (long) perRow * visibleRows();
            case KeyEvent.VK_PAGE_DOWN -> target = caret + (long) perRow * visibleRows();
            case KeyEvent.VK_TAB -> {
                // Tab switches to TEXT only when the type has a text column; otherwise it always
                // lands on HEX.
                area = area == Area.HEX && hasText() ? Area.TEXT : Area.HEX;
                repaint();
                e.consume();
                return;
            }
            default -> {
                return;
            }
        }
        // Moves past either end stop at the first or last element, so Page Up near the top lands
        // on 0.
        target = Math.max(0, Math.min(length() - 1, target));
        if (e.isShiftDown() && !selection.isEmpty()) selection.extendTo(target);
        else selection.set(target, target);
        long row = target / perRow;
        // Scrolls as little as possible: a target above the view becomes the top row, and one
        // below it becomes the bottom row.
        if (row < topRow) setTopRow(row);
        else if (row >= topRow + visibleRows()) setTopRow(row - visibleRows() + 1);
        selectionUpdated();
        e.consume();
    }

    // -- rendering -----------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g0) {
        // Draws on a copy, so the rendering hint and fonts set here do not leak into the caller's
        // Graphics. The copy is disposed in finally.
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setColor(UIUtil.getTreeBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            if (cache == null) return;
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            final Font plain = font();
            final Font bold = plain.deriveFont(Font.BOLD);
            g.setFont(plain);
            FontMetrics fm = g.getFontMetrics();
            int lh = lineHeight();
            int cw = charWidth();
            int ascent = fm.getAscent() + JBUI.scale(1);
            ElementType type = type();
            final int digits = type.hexDigits();
            long length = length();
            long rows = rowCount();
            boolean focused = hasFocus();

            // The <= draws one extra row, which fills the partly visible bottom line.
            for (int r = 0; r <= visibleRows() && topRow + r < rows; r++) {
                long row = topRow + r;
                int y = r * lh;
                long start = row * perRow;

                g.setColor(OFFSET_FG);
                g.drawString(Rows.offset(base + start, base + length), JBUI.scale(8), y + ascent);

                for (int c = 0; c < perRow; c++) {
                    long i = start + c;
                    if (i >= length) break;
                    long v = cache.get(i);
                    boolean selected = selection.contains(i);
                    // A negative value marks an element that has not been read yet, and such
                    // elements are never shown as changed.
                    boolean changed = v >= 0 && cache.isChanged(i);

                    // Hex cell background: active selection, or a highlight for a changed
                    // cell (suppressed when greyed); a changed cell is bold below.
                    int x = cellX(c);
                    int w = digits * cw;
                    if (selected) {
                        g.setColor(area == Area.HEX ? SELECTION_BG : MIRROR_BG);
                        boolean nextSelected = selection.contains(i + 1) && c + 1 < perRow;
                        // When the next cell in the same row is selected, the fill reaches that
                        // cell's left edge, so the gaps between cells, including the wider byte
                        // gap, are covered. Otherwise it adds half a character on each side.
                        g.fillRect(x - cw / 2, y, w + (nextSelected ? cellX(c + 1) - x - w : cw), lh);
                    } else if (changed && !greyed) {
                        g.setColor(CHANGED_BG);
                        g.fillRect(x - cw / 4, y + 1, w + cw / 2, lh - 2);
                    }
                    if (v < 0) {
                        g.setColor(UNREAD_FG);
                        g.drawString("·".repeat(digits), x, y + ascent);
                    } else {
                        g.setColor(textColor(selected, changed, greyed));
                        g.setFont(changed && !greyed ? bold : plain);
                        g.drawString(Rows.cell(type, v), x, y + ascent);
                        g.setFont(plain);
                    }

                    // Text column: byte views follow the active charset; char
                    // views use CharsetMode.charCell.
                    if (type.isByteView() || type.isChar()) {
                        int tx = textCellX(c);
                        if (selected) {
                            g.setColor(area == Area.TEXT ? SELECTION_BG : MIRROR_BG);
                            g.fillRect(tx, y, cw, lh);
                        } else if (changed && !greyed) {
                            g.setColor(CHANGED_BG);
                            g.fillRect(tx, y + 1, cw, lh - 2);
                        }
                        // Unread elements leave the text cell blank. The text functions receive
                        // the cache getter and the index instead of a single value.
                        String s = v < 0 ? ""
                                : type.isChar() ? CharsetMode.charCell(cache::get, i)
                                : charset.cell(cache::get, i);
                        if (!s.isEmpty()) {
                            boolean dot = s.equals(CharsetMode.DOT);
                            // A "." is drawn in the offset grey, not the normal text colour.
                            g.setColor(dot ? OFFSET_FG : textColor(selected, changed, greyed));
                            // Text narrower than a cell is centred; wider text is drawn
                            // in full, left-aligned.
                            int sw = fm.stringWidth(s);
                            g.drawString(s, sw > cw ? tx : tx + (cw - sw) / 2, y + ascent);
                        }
                    }
                }
            }

            // Caret rectangle on the active column.
            if (focused && !selection.isEmpty()) {
                long caret = selection.caret();
                long row = caret / perRow;
                // Uses <= to match the extra painted row, so the caret also shows on the partial
                // bottom row.
                if (row >= topRow && row <= topRow + visibleRows()) {
                    int c = (int) (caret % perRow);
                    int y = (int) (row - topRow) * lh;
                    int x = area == Area.HEX ? cellX(c) : textCellX(c);
                    int w = area == Area.HEX ? digits * cw : cw;
                    g.setColor(UIUtil.getTreeForeground());
                    // The outline sits one pixel outside the cell on the left and right, so it
                    // does not cover the digits.
                    g.drawRect(x - 1, y, w + 1, lh - 1);
                }
            }
        } finally {
            g.dispose();
        }
    }
}
