package galvovan;

import galvovan.repository.manager.RepositoryManager;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import org.osgi.framework.BundleException;

import se.pelrabex.extender.ExtensionFramework;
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
     * Starts the extension framework and shows the repository manager.
     */
    public static void runGUI() throws BundleException, InterruptedException, InvocationTargetException {
        run(true, () -> {
            URLS.registerIconProtocol();
            new RepositoryManager().setVisible(true);
        });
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
