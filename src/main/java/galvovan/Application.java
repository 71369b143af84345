package galvovan;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Logger;

import org.osgi.framework.BundleException;

import se.pelrabex.extender.ExtensionFramework;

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
     * Starts the graphical user interface.
     */
    public static void runGUI() throws BundleException, InterruptedException, InvocationTargetException {
        run(true, () -> Logger.getLogger(Application.class.getName()).severe("The repository manager is not available"));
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
