/*
 * Stand-in for the IntelliJ Platform's JBUI: sizes, borders and fonts. The stand-in draws at one
 * scale, so sizes are taken as given.
 */
package com.intellij.util.ui;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;

/** UI sizes, borders and fonts. */
public final class JBUI {

    private JBUI() {
    }

    /** A size in pixels at the current scale. */
    public static int scale(int size) {
        return size;
    }

    /** Empty borders. */
    public static final class Borders {

        private Borders() {
        }

        public static @NotNull Border empty(int all) {
            return BorderFactory.createEmptyBorder(all, all, all, all);
        }

        public static @NotNull Border empty(int topAndBottom, int leftAndRight) {
            return BorderFactory.createEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
        }

        public static @NotNull Border empty() {
            return BorderFactory.createEmptyBorder();
        }
    }

    /** Fonts. */
    public static final class Fonts {

        private Fonts() {
        }

        public static @NotNull Font create(@NotNull String name, int size) {
            return new Font(name, Font.PLAIN, size);
        }
    }
}
