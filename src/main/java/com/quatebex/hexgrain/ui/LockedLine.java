/*
 * Shows one line of text saying that something needs a licence, followed by the link that opens
 * the registration. The text wraps at the line's own width unless a wrap width is given; the link
 * moves below it when the line is narrower than both. text returns the plain text for whoever
 * needs to read it.
 */
package com.quatebex.hexgrain.ui;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.ActionLink;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.WrapLayout;
import com.quatebex.hexgrain.licence.Licence;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.jetbrains.annotations.NotNull;

/**
 * A locked notice: its text and the {@link Licence#GET_LICENCE} link.
 */
public final class LockedLine extends JPanel {

    private final String text;

    /** The text on one line, wrapped where the line is narrower. */
    public LockedLine(@NotNull String text) {
        this(text, 0);
    }

    /** The text wrapped at {@code width} pixels; 0 wraps it at the line's own width. */
    public LockedLine(@NotNull String text, int width) {
        super(new WrapLayout(FlowLayout.LEFT, JBUI.scale(4), JBUI.scale(2)));
        this.text = text;
        // Wrapping needs HTML: with a fixed width, or else as wide as the line leaves room for.
        String escaped = StringUtil.escapeXmlEntities(text);
        add(width > 0 ? new JBLabel("<html><div style='width:" + JBUI.scale(width) + "px'>" + escaped
                + "</div></html>") : new JBLabel("<html>" + escaped + "</html>") {
            @Override
            public Dimension getPreferredSize() {
                Dimension line = super.getPreferredSize();
                int room = LockedLine.this.getWidth() - JBUI.scale(4) * 2;
                View view = (View) getClientProperty(BasicHTML.propertyKey);
                if (room <= 0 || line.width <= room || view == null) {
                    return line;
                }
                view.setSize(room, 0);
                return new Dimension(room, (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)));
            }
        });
        add(new ActionLink(Licence.GET_LICENCE, e -> Licence.openRegistration()));
    }

    /** The line for a feature that needs a licence, in the words of {@link Licence#lockedLine}. */
    public static @NotNull LockedLine forFeature(@NotNull String feature) {
        return new LockedLine(Licence.lockedLine(feature));
    }

    /** What the line says, without the link. */
    public @NotNull String text() {
        return text;
    }
}
