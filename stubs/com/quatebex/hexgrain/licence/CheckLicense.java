/*
 * Stand-in for the Marketplace licence check, which only the IDE's licensing service can answer.
 * This host has no such service, so the check always refuses: there is no licence and no product
 * code, and a request for a licence says that it cannot be made here. Only a test turns the
 * licence on, through Licence.setForTests.
 */
package com.quatebex.hexgrain.licence;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.Nullable;

/** The licence check, refusing. */
final class CheckLicense {

    /** What a request for a licence answers on this host. */
    static final String NO_SERVICE = "This IDE has no licensing service, so no licence or trial can be had here.";

    private CheckLicense() {
    }

    /** Never licensed here. */
    static @Nullable Boolean isLicensed() {
        return Boolean.FALSE;
    }

    /** No licence, so no product code. */
    static @Nullable String productCode() {
        return null;
    }

    /** Says, in a window where there is a screen, that no licence can be had on this host. */
    static void requestLicense(@Nullable String message) {
        String text = (message != null ? message + "\n" : "") + NO_SERVICE;
        System.out.println(text);
        if (!GraphicsEnvironment.isHeadless()) {
            var dialog = new JOptionPane(text, JOptionPane.INFORMATION_MESSAGE).createDialog("Hexgrain licence");
            dialog.setModal(false);
            // Not blocked by a modal Settings dialog, so it answers while Settings is open.
            dialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
            dialog.setVisible(true);
        }
    }
}
