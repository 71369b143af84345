/*
 * Drives three extension operations: installing known but missing extensions, listing available
 * updates, and updating chosen extensions. Each operation pairs every installed plugin bundle with
 * an Extension built from it by the ExtensionManager and matches extensions by name only. The same
 * object is passed to the manager as its InstallCallback, so download, backup and install progress
 * is shown in one lazily created modal dialog. All dialog work is posted to the Swing event thread
 * with invokeLater, while the manager calls run on the caller's thread. Failures are logged and
 * shown in the dialog; install and update close the dialog with done only on success.
 */
package se.pelrabex.extender.update;

import galvovan.language.Babel;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.osgi.framework.Bundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.ExtensionUpdateDialog;
import se.pelrabex.extender.update.gui.InstallCallback;

/**
 * <p>
 * Starts and shuts down the gui when needed to handle automatic update of
 * extensions. It is also possible to install extensions automatically.
 * </p>
 */
public class AutoExtensionUpdater implements InstallCallback {

    /**
     * The bundle is loaded once per class, and every user-visible text and log message is looked
     * up from it by key.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final ExtensionManager manager;
    /**
     * Created on first use by getDialog. Every caller of getDialog runs inside an invokeLater
     * task, so this field is only touched on the event thread.
     */
    private ExtensionUpdateDialog dialog;

    /**
     * Builds a modal dialog with no owner, centered on screen, that hides rather than disposes
     * when the window is closed. After done disposes it, the field still holds that same dialog,
     * and it is shown again on the next request.
     */
    private ExtensionUpdateDialog getDialog() {
        if (dialog == null) {
            dialog = new ExtensionUpdateDialog(null, true);
            dialog.setTitle(langBundle.getString("Checking_for_updates"));
            dialog.setIndeterminate(false);
            dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            dialog.setLocationRelativeTo(null);
        }

        return dialog;
    }

    public AutoExtensionUpdater(ExtensionManager manager) {
        this.manager = manager;
    }

    public void install() {
        /*+
         * download and install all extensions that are available but not installed.
         * gets list of available, for each available: check lists of local extensions.
         * if not in local extensions: do local = download and install.
         */
        try {

            // An extension counts as installed when any installed bundle yields an extension with
            // the same name, whatever its version. So only extensions missing by name are
            // downloaded.
            List<Extension> knownExtensions = manager.getKnownCompatible();
            List<Extension> notInstalled = new ArrayList<>();

            List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();

            for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
                installed.add(
                        new AbstractMap.SimpleEntry<>(
                                b, manager.createExtensionFromBundle(b)
                        ));
            }

            // This is a nested scan, known × installed name comparisons, and it stops at the first
            // name match.
            for (Extension ext : knownExtensions) {
                boolean isInstalled = false;
                for (Map.Entry<Bundle, Extension> entry : installed) {

                    Extension alreadyInst = entry.getValue();
                    if (ext.getName().equals(alreadyInst.getName())) {
                        isInstalled = true;
                        break;
                    }
                }
                if (!isInstalled) {
                    notInstalled.add(ext);
                }
            }

            // The dialog update is only queued, while installExtension runs at once on this
            // thread, so the dialog may appear after the download has started. Installs run one
            // after another, and the first exception skips all the remaining ones.
            for (Extension ext : notInstalled) {
                startInstallOf(ext);
                manager.installExtension(ext, this);
            }

        } catch (ExtensionManagerException ex) {
            Logger.getLogger(this.getClass().getName()).log(
                    Level.SEVERE, langBundle.getString("Trying_to_install_available_extensions"), ex);

            if (ex.isDisplayable()) {
                showError(ex.getDisplayableError(), langBundle.getString("Could_not_install"), true);
            } else {

                showError(
                        langBundle.getString("Unknown_error_in_automatic_update."),
                        langBundle.getString("Could_not_update"), true);
            }
            // Returning here skips done, so the error dialog stays open with its close button
            // until the user dismisses it.
            return;
        }
        done();

    }

    /**
     * Checks available updates and returns them instead of update them right away.
     */
    public List<ExtensionManager.UpdateInfo> check(){
        try {

            List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();
            List<ExtensionManager.UpdateInfo> hasUpdates = new ArrayList<>();

            for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
                installed.add(
                        new AbstractMap.SimpleEntry<>(
                                b, manager.createExtensionFromBundle(b)));
            }

            for (Map.Entry<Bundle, Extension> entry : installed) {
                // does update service know about this one in particular?
                Extension ext = entry.getValue();
                Optional<ExtensionManager.UpdateInfo> updateInfoOp = manager.getUpdateInfo(ext);
                if (!updateInfoOp.isPresent()) {
                    // no it does not, continue.
                    continue;
                }
                // it does. get updatable versions.
                ExtensionManager.UpdateInfo updateInfo = updateInfoOp.get();
                List<Extension.Version> versions = manager.getUpdatable(ext);
                Collections.sort(versions);

                if (versions.isEmpty()) {
                    // there are no new versions, nothing to do.
                } else {
                    // if updatable were found, report it.
                    hasUpdates.add(updateInfo);
                }
            }

            return hasUpdates;

        } catch (Throwable t) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, langBundle.getString("Trying_to_update_automatically"), t);

            if (t instanceof ExtensionManagerException) {
                ExtensionManagerException eme = (ExtensionManagerException) t;
                if (eme.isDisplayable()) {

                    showError(eme.getDisplayableError(), langBundle.getString("Could_not_update"), false);
                    return null;
                }
            }

            showError(langBundle.getString("Unknown_error_in_automatic_update."),
                    langBundle.getString("Could_not_update"), false);
        }
        return null;
    }

    /**
     * Same as the two-argument form with no listener.
     */
    public List<Bundle> update(List<Extension> toUpdate) {
        return update(toUpdate, null);
    }

    /**
     * Returns the bundles whose update finished before any failure. When an exception stops the
     * loop, the partial list is still returned and the error dialog stays open.
     */
    public List<Bundle> update(List<Extension> toUpdate, UpdateListener ul) {
        List<Bundle> updatedSuccessfully = new ArrayList<>();
        try {

            List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();

            // Keeps only installed bundles whose extension name equals the name of some entry in
            // toUpdate. The versions given in toUpdate are not used; findCompatible chooses the
            // target version.
            for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
                Extension fromBundle = manager.createExtensionFromBundle(b);
                boolean found = false;
                for (Extension possibleMatch : toUpdate) {
                    String name = fromBundle.getName();
                    String compName = possibleMatch.getName();

                    if (name.equals(compName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
                installed.add(
                        new AbstractMap.SimpleEntry<>(b, fromBundle)
                );
            }

            for (Map.Entry<Bundle, Extension> entry : installed) {
                // does update service know about this one in particular?
                Bundle b = entry.getKey();
                Extension fromBundle = entry.getValue();
                Optional<ExtensionManager.UpdateInfo> updateInfoOp = manager.getUpdateInfo(fromBundle);
                if (!updateInfoOp.isPresent()) {
                    // no it does not, continue.
                    continue;
                }

                // A bundle for which the manager finds no compatible version is skipped silently,
                // and it is not added to the result.
                Extension ext = manager.findCompatible(b);
                if (ext == null) {
                    continue;
                }
                startUpdateOf(fromBundle);
                manager.updateExtension(b, ext, this);
                // The listener runs on the calling thread right after updateExtension returns. It
                // receives the Extension built from the installed bundle, not the new version.
                if (ul != null) {
                    ul.updateDone(fromBundle);
                }
                updatedSuccessfully.add(b);
            }
        } catch (Throwable t) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, langBundle.getString("Trying_to_update_automatically"), t);

            if (t instanceof ExtensionManagerException) {
                ExtensionManagerException eme = (ExtensionManagerException) t;
                if (eme.isDisplayable()) {

                    showError(eme.getDisplayableError(), langBundle.getString("Could_not_update"), true);
                    return updatedSuccessfully;
                }
            }

            showError(langBundle.getString("Unknown_error_in_automatic_update."),
                    langBundle.getString("Could_not_update"), true);
            return updatedSuccessfully;
        }
        done();
        return updatedSuccessfully;
    }

    /**
     * Hides and disposes the dialog, for callers such as check that never close it themselves.
     */
    public void hideAll(){
        done();
    }

    /**
     * The indeterminate bar with a close button marks the dialog as stopped on an error.
     * showProgress only controls whether the bar is visible.
     */
    private void showError(String error, String title, boolean showProgress) {
        SwingUtilities.invokeLater(() -> {
            ExtensionUpdateDialog dialog = getDialog();
            dialog.setTitle(title);
            dialog.setProgressBarVisible(showProgress);
            dialog.setText(langBundle.getString("An_error_occured_while_updating:"));
            dialog.setSecondText(error);

            dialog.showCloseButton();
            dialog.setIndeterminate(true);
            dialog.setVisible(true);
        });
    }

    /**
     * Disposing frees the window's native resources, but getDialog keeps the same instance, and a
     * later setVisible(true) shows it again.
     */
    private void done() {
        SwingUtilities.invokeLater(
                () -> {
                    ExtensionUpdateDialog dialog = getDialog();
                    dialog.setVisible(false);
                    dialog.dispose();
                }
        );
    }

    /**
     * The same localized text is used for both the title and the main line of the dialog.
     */
    private void startInstallOf(Extension ex) {
        SwingUtilities.invokeLater(
                () -> {
                    ExtensionUpdateDialog dialog = getDialog();
                    dialog.setTitle(String.format(langBundle.getString("Installing_%s"), ex.getName()));
                    dialog.setText(String.format(langBundle.getString("Installing_%s"), ex.getName()));
                    dialog.setSecondText("");
                    dialog.setIndeterminate(true);
                    dialog.setVisible(true);
                }
        );
    }

    /**
     * The main line already announces the backup step, because extensionBackuped is the next
     * callback expected during an update.
     */
    private void startUpdateOf(Extension ex) {
        SwingUtilities.invokeLater(
                () -> {
                    ExtensionUpdateDialog dialog = getDialog();
                    dialog.setTitle(String.format(langBundle.getString("Updating_%s"), ex.getName()));
                    dialog.setText(String.format(langBundle.getString("Backing_up_extension_%s"), ex.getName()));
                    dialog.setSecondText("");
                    dialog.setIndeterminate(true);
                    dialog.setVisible(true);
                }
        );
    }

    /**
     * InstallCallback implementation. Does nothing that effects the behavior of
     * this class.
     */
    @Override
    public void extensionDownloading(Extension ex, long bytesRead, long totalBytes) {
        SwingUtilities.invokeLater(
                () -> {
                    ExtensionUpdateDialog dialog = getDialog();
                    dialog.setText(String.format(langBundle.getString("Downloading_extension_%s_%s"),
                            ex.getName(),""));
                    dialog.setIndeterminate(false);
                    if (totalBytes != -1) {
                        dialog.setProgressMax((int) totalBytes);
                        dialog.setValue((int) bytesRead);
                    } else {
                        dialog.setIndeterminate(true);
                    }
                }
        );
    }

    /**
     * InstallCallback implementation. Does nothing that effects the behavior of
     * this class.
     */
    @Override
    public void extensionDownloaded(Extension ex, File bundleJarFile) {
        SwingUtilities.invokeLater(
                () -> {
                    ExtensionUpdateDialog dialog = getDialog();
                    dialog.setText(String.format(langBundle.getString("%s_%s_downloaded_to_%s"),
                            ex.getName(),"",bundleJarFile.toString()));
                    dialog.setSecondText(langBundle.getString("Copying_to_extensions_directory..."));
                    dialog.setIndeterminate(true);
                    Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, ex.getName() + " downloaded to " + bundleJarFile.getAbsolutePath());
                }
        );
    }

    /**
     * InstallCallback implementation. Does nothing that effects the behavior of
     * this class.
     */
    @Override
    public void extensionBackuped(Extension ex, File backupPath) {
        SwingUtilities.invokeLater(
                () -> {
                    ExtensionUpdateDialog dialog = getDialog();
                    dialog.setText(String.format(langBundle.getString("Extension_%s_is_backed_up."), ex.getName()));
                    dialog.setSecondText(String.format(langBundle.getString("Location_for_backup_is_%s"), backupPath.toString()));
                    Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, ex.getName() + " backed up to " + backupPath.getAbsolutePath());
                });
    }

    /**
     * Is called once the extension is updated.
     * @param ex The extension that was updated.
     * @param bundleJarFile The jar-file of the new version
     */
    @Override
    public void extensionUpdated(Extension ex, File bundleJarFile) {
        SwingUtilities.invokeLater(
                () -> {
                    ExtensionUpdateDialog dialog = getDialog();

                    dialog.setText(String.format(langBundle.getString("Update_of_%s_done."), ex.getName()));
                    dialog.setSecondText("");
                    dialog.setIndeterminate(true);
                    Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, ex.getName() + " updated and placed at " + bundleJarFile.getAbsolutePath());
                }
        );
    }

    /**
     * InstallCallback implementation. Does nothing that effects the behavior of
     * this class.
     */
    @Override
    public void extensionInstalled(Extension ex, File bundleJarFile) {
        SwingUtilities.invokeLater(
                () -> {
                    ExtensionUpdateDialog dialog = getDialog();

                    dialog.setText(String.format(langBundle.getString("Installation_of_%s_done."), ex.getName()));
                    dialog.setSecondText("");
                    dialog.setIndeterminate(true);
                    Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, ex.getName() + " installed and placed at " + bundleJarFile.getAbsolutePath());
                }
        );
    }

    /**
     * InstallCallback implementation. Logs an error since the updater should not
     * be able to uninstall an extension.
     */
    @Override
    public void extensionUninstalled(Extension ex) {
        SwingUtilities.invokeLater(
                () -> {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Auto updater is trying to uninstall an extension.");
                }
        );
    }

    /**
     * Called once for each bundle that update has just updated, before the bundle is added to the
     * returned list.
     */
    public interface UpdateListener {
        void updateDone(Extension ext);
    }
}
