/*
 * Shows one of two bundle texts in a dialog. Which one depends on the activation service that the
 * extension framework returns.
 */
package galvovan.about;

import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;

import java.util.ResourceBundle;

import javax.swing.JLabel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Shows the licence the program runs on.
 */
public class LicenseInfoDialog extends UIDialog {

    public LicenseInfoDialog(RepositoryManager owner, boolean modal) {
        super(owner, modal, Babel.getInstance().getLanguageBundle().getString("galvovan.repository.viewer.menu.licenseKey"),
                new JLabel(text(Babel.getInstance().getLanguageBundle())));
    }

    private static String text(ResourceBundle bundle) {
        Activation activation = ExtensionFramework.getService(Activation.class);
        // A missing activation service counts as a demo licence. The licensed text appears only
        // when a service exists and reports a non-demo licence.
        return bundle.getString(activation == null || activation.isDemoLicense()
                ? "LicenseInfoDialog.demo" : "LicenseInfoDialog.licensed");
    }
}
