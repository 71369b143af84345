/*
 * Tracks the Shell service, and for each shell added it starts a thread that posts five
 * notifications, 1.6 seconds apart. Each notification carries an HTML link whose handler prints
 * the href. The tracker opens on start and closes on stop.
 */
package se.pelrabex.mt.gui.shellnotification;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;

/**
 * A plug-in that posts notifications to the shell once it opens: one every
 * second, five in all.
 */
public class NotifyingPlugin implements BundleActivator {

    private ServiceTracker<Shell, Shell> tracker;

    @Override
    public void start(BundleContext context) {
        tracker = new ServiceTracker<Shell, Shell>(context, Shell.class, null) {
            @Override
            public Shell addingService(ServiceReference<Shell> reference) {
                Shell shell = context.getService(reference);
                // Posting runs on its own thread, so addingService returns at once instead of
                // holding the tracker for the eight seconds of sleeps.
                new Thread(() -> {
                    for (int i = 1; i <= 5; i++) {
                        // The category index is i % 3, which gives 1, 2, 0, 1, 2 over the five
                        // notes, so the enum needs at least three values.
                        shell.showNotification(new ShellNotification("note-" + i, ShellNotification.Category.values()[i % 3],
                                "Notification " + i, new ShellNotificationHTML("Message <a href='x'>" + i + "</a>",
                                        href -> System.out.println("clicked " + href)), 20000, true));
                        try {
                            Thread.sleep(1600);
                        } catch (InterruptedException ex) {
                            // An interrupt ends the thread and skips the remaining notifications.
                            return;
                        }
                    }
                }).start();
                return shell;
            }
        };
        tracker.open();
    }

    @Override
    public void stop(BundleContext context) {
        tracker.close();
    }
}
