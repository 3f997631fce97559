/*
 * Stand-in for the IntelliJ Platform's AllIcons: the one icon the plug-in names, as a blank
 * 16-pixel placeholder.
 */
package com.intellij.icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Platform icons. */
public final class AllIcons {

    private AllIcons() {
    }

    /** Debugger icons. */
    public static final class Debugger {

        /** The array icon: a blank placeholder. */
        public static final Icon Db_array = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

        private Debugger() {
        }
    }
}
