/*
 * Turns each bundled HTML document into a Swing action that opens it in a dialog. Each enum
 * constant holds a classpath resource path. getAction reads the action's title from the language
 * bundle once, when the action is made. The action loads the resource anew each time it fires, and
 * logs rather than throws when loading fails.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The documents that ship with the program.
 */
public class AppDocuments {

    public enum AppDocType {
        USER_GUIDE("/documents/user-guide.html"),
        SYSTEM_REQUIREMENTS("/documents/system-requirements.html");

        /**
         * Path of the document from the classpath root; the leading slash makes Class.getResource
         * resolve it there rather than beside this package.
         */
        private final String resource;

        AppDocType(String resource) {
            this.resource = resource;
        }

        /**
         * @return an action that shows the document
         */
        public Action getAction() {
            // The bundle key is the constant's name with a prefix, so USER_GUIDE reads
            // "AppDocuments.USER_GUIDE"; the same title names both the action and the dialog.
            String title = Babel.getInstance().getLanguageBundle().getString("AppDocuments." + name());
            return new AbstractAction(title) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        JEditorPane pane = new JEditorPane(AppDocuments.class.getResource(resource));
                        pane.setEditable(false);
                        JScrollPane scroll = new JScrollPane(pane);
                        scroll.setPreferredSize(new Dimension(560, 420));
                        // The dialog is parented to whichever window has focus, but only a Frame
                        // can be the owner. A focused dialog, or no focused window, gives a null
                        // owner, and positioning relative to null centres the dialog on the
                        // screen.
                        Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                        UIDialog dialog = new UIDialog(owner instanceof Frame ? (Frame) owner : null, false, title, scroll);
                        dialog.setLocationRelativeTo(owner);
                        dialog.setVisible(true);
                    } catch (IOException ex) {
                        // A failed load only writes a log entry; no dialog appears.
                        Logger.getLogger(AppDocuments.class.getName()).log(Level.SEVERE, "Could not show " + resource, ex);
                    }
                }
            };
        }
    }
}
