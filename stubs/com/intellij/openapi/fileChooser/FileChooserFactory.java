/*
 * Stand-in for the IntelliJ Platform's FileChooserFactory: save dialogs as Swing JFileChooser
 * save dialogs.
 */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.awt.KeyboardFocusManager;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes file dialogs. */
public final class FileChooserFactory {

    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    private FileChooserFactory() {
    }

    public static @NotNull FileChooserFactory getInstance() {
        return INSTANCE;
    }

    /** A save dialog over the focused window. */
    public @NotNull FileSaverDialog createSaveFileDialog(@NotNull FileSaverDescriptor descriptor,
                                                         @Nullable Project project) {
        // The project argument is ignored in this stub, which parents a Swing dialog to the active
        // window, unlike the IntelliJ Platform, whose save dialog is opened for that project.
        return filename -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(descriptor.getTitle());
            chooser.setToolTipText(descriptor.getDescription());
            if (descriptor.getFileExtensions().length > 0) {
                chooser.setFileFilter(new FileNameExtensionFilter(descriptor.getDescription(),
                        descriptor.getFileExtensions()));
            }
            if (filename != null) {
                chooser.setSelectedFile(new File(filename));
            }
            int answer = chooser.showSaveDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .getActiveWindow());
            return answer == JFileChooser.APPROVE_OPTION ? new VirtualFileWrapper(chooser.getSelectedFile()) : null;
        };
    }
}
