/*
 * Builds a dialog with one read-only block of support details and a button that copies it to the
 * system clipboard. The details come from a bundle pattern filled with the program version, Java
 * and OS properties, the app-data folder, the log file and the local repository path.
 */
package se.pelrabex.mt.gui;

import galvovan.AppData;
import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.logg.LoggZookeeper;
import galvovan.repository.manager.RepositoryManager;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JTextArea;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * What support asks for: versions, system and where the program keeps its
 * files, as text to copy.
 */
public class SupportDialog extends UIDialog {

    public SupportDialog(RepositoryManager owner, boolean modal, ResourceBundle bundle) {
        // The text area is made here so that the private constructor can hand the same instance to
        // the dialog and to the copy button.
        this(owner, modal, bundle, new JTextArea(text(bundle)));
    }

    private SupportDialog(RepositoryManager owner, boolean modal, ResourceBundle bundle, JTextArea text) {
        super(owner, modal, bundle.getString("repository.manager.help.menu.support"), text, copyButton(bundle, text));
        text.setEditable(false);
    }

    private static JButton copyButton(ResourceBundle bundle, JTextArea text) {
        JButton copy = new JButton(bundle.getString("SupportDialog.copy"));
        // The text is read at click time, so the clipboard gets whatever the area holds then.
        copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(text.getText()), null));
        return copy;
    }

    static String text(ResourceBundle bundle) {
        // Arguments fill {0} to {8} in order; as in any MessageFormat pattern, a literal
        // apostrophe in the bundle text must be doubled.
        return MessageFormat.format(bundle.getString("SupportDialog.text"), Application.getVersion(),
                System.getProperty("java.version"), System.getProperty("java.vendor"),
                System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"),
                AppData.getFolder(), new File(AppData.getFolder(), LoggZookeeper.LOG_FILE),
                ApplicationProfileDudemeister.instance().getLocalRepositoryPath());
    }
}
