/*
 * Shows a two-column form with one labelled field per default setting key, preset from the saved
 * settings. Keys whose default is true or false get a check box; all others get a text field. The
 * save button writes the values back to the settings file, tells the owner and closes the dialog.
 * An IOException keeps the dialog open and shows its message.
 */
package se.pelrabex.mt.settings;

import galvovan.AppData;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;

import java.awt.GridLayout;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.proxy.ProxySetup;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Edits the settings of 2conciliate.properties; saving applies them.
 */
public class ApplicationSettingsDialog extends UIDialog {

    public ApplicationSettingsDialog(RepositoryManager owner, boolean modal) {
        this(owner, modal, new SettingsForm(), Babel.getInstance().getLanguageBundle());
    }

    private ApplicationSettingsDialog(RepositoryManager owner, boolean modal, SettingsForm form, ResourceBundle bundle) {
        super(owner, modal, bundle.getString("Settings"), form, saveButton(owner, form, bundle));
    }

    private static JButton saveButton(RepositoryManager owner, SettingsForm form, ResourceBundle bundle) {
        JButton save = new JButton(bundle.getString("ApplicationSettingsDialog.save"));
        save.addActionListener(e -> {
            try {
                form.save();
                owner.settingsChanged();
                // Reached only when saving and notifying have both succeeded.
                SwingUtilities.getWindowAncestor(form).dispose();
            } catch (IOException ex) {
                Logger.getLogger(ApplicationSettingsDialog.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(form, ex.getMessage(), bundle.getString("Settings"), JOptionPane.ERROR_MESSAGE);
            }
        });
        return save;
    }

    /**
     * A field for each setting: a check box for those that are on or off.
     */
    static class SettingsForm extends JPanel {

        /**
         * A TreeMap, so the form lists the keys in sorted order.
         */
        final Map<String, JComponent> fields = new TreeMap<>();

        SettingsForm() {
            // Zero rows means as many as needed; the two columns pair each label with its field.
            super(new GridLayout(0, 2, 8, 4));
            ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
            Properties defaults = AppData.getDefaultSettings();
            Properties settings = AppData.loadSettings();
            // Only keys with a default get a field; other keys in the file keep their values on
            // save, because save reloads the file.
            for (String key : defaults.stringPropertyNames()) {
                String value = settings.getProperty(key, defaults.getProperty(key));
                // The kind of field follows the default, not the saved value: a default of false
                // with a saved value of yes gives an unchecked box.
                boolean flag = defaults.getProperty(key).matches("true|false");
                fields.put(key, flag ? new JCheckBox("", Boolean.parseBoolean(value)) : new JTextField(value, 24));
            }
            fields.forEach((key, field) -> {
                // Each key needs a bundle entry with this prefix, or getString throws
                // MissingResourceException.
                add(new JLabel(bundle.getString("ApplicationSettingsDialog." + key)));
                add(field);
            });
        }

        /**
         * Writes the settings and has the program read them anew.
         */
        void save() throws IOException {
            Properties settings = AppData.loadSettings();
            fields.forEach((key, field) -> settings.setProperty(key, field instanceof JCheckBox
                    ? Boolean.toString(((JCheckBox) field).isSelected()) : ((JTextField) field).getText().trim()));
            // Makes the folder if it is absent so that the output stream can be opened.
            AppData.getFolder().mkdirs();
            try (OutputStream out = Files.newOutputStream(AppData.getSettingsFile().toPath())) {
                settings.store(out, null);
            }
            ApplicationProfileDudemeister.reload();
            ProxySetup.initialize();
        }
    }
}
