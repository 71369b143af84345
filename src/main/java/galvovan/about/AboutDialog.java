/*
 * Shows a dialog whose only content is a label, formatted from the bundle's about text. The
 * program version is argument {0} and the running Java version is argument {1}. The title also
 * comes from the bundle.
 */
package galvovan.about;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JLabel;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Names the program and its version.
 */
public class AboutDialog extends UIDialog {

    public AboutDialog(RepositoryManager owner, boolean modal) {
        super(owner, modal, Babel.getInstance().getLanguageBundle().getString("galvovan.repository.viewer.menu.about"),
                new JLabel(text(Babel.getInstance().getLanguageBundle())));
    }

    private static String text(ResourceBundle bundle) {
        return MessageFormat.format(bundle.getString("AboutDialog.text"), Application.getVersion(),
                System.getProperty("java.version"));
    }
}
