package galvovan;

import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.osgi.framework.BundleException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.AutoExtensionUpdater;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.mt.tools.URLS;

/**
 * Starts the extension framework and runs the application on it.
 */
public class Application {

    public static final boolean WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");
    public static final boolean MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac");

    private static final String VERSION = "6.0.0";

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Starts the extension framework and shows the repository manager, then
     * installs and updates extensions from the update site if one is set.
     */
    public static void runGUI() throws BundleException, InterruptedException, InvocationTargetException {
        run(true, () -> {
            URLS.registerIconProtocol();
            new RepositoryManager().setVisible(true);
        });
        String site = AppData.loadSettings().getProperty("updateSite", "").trim();
        if (!site.isEmpty()) {
            updateExtensions(new AutoExtensionUpdater(new ExtensionManager(URLS.createURL(site.endsWith("/") ? site : site + "/"))));
        }
    }

    /**
     * Installs the site's extensions that are missing, then offers the updates
     * it has and updates those the user accepts.
     */
    static void updateExtensions(AutoExtensionUpdater updater) throws InterruptedException, InvocationTargetException {
        updater.install();
        List<ExtensionManager.UpdateInfo> updates = updater.check();
        List<Extension> accepted = new ArrayList<>();
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        for (ExtensionManager.UpdateInfo update : updates == null ? new ArrayList<ExtensionManager.UpdateInfo>() : updates) {
            String question = MessageFormat.format(bundle.getString("Application.offerUpdate"),
                    update.getInstalled().getName(), update.getInstalled().getVersion().getVersionNumber(),
                    update.getAvailable().getVersion().getVersionNumber());
            EventQueue.invokeAndWait(() -> {
                if (JOptionPane.showConfirmDialog(null, question, bundle.getString("Checking_for_updates"),
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    accepted.add(update.getAvailable());
                }
            });
        }
        if (!accepted.isEmpty()) {
            updater.update(accepted);
        }
    }

    /**
     * Starts the extension framework, then runs the task: on the event
     * dispatch thread if gui is set, else on this thread. Returns once the task
     * has run.
     */
    public static void run(boolean gui, Runnable task) throws BundleException, InterruptedException, InvocationTargetException {
        ExtensionFramework.start();
        if (gui) {
            EventQueue.invokeAndWait(task);
        } else {
            task.run();
        }
    }
}
