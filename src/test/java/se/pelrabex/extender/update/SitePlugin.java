/*
 * Registers itself as a command-line task service when its bundle starts, named "site-" plus the
 * bundle version; stop and run do nothing.
 */
package se.pelrabex.extender.update;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.actions.CommandLineTask;

/**
 * A plug-in of the update site; its task is named by its version.
 */
public class SitePlugin implements BundleActivator, CommandLineTask {

    private String id;

    @Override
    public void start(BundleContext context) {
        // The id is set before registration, so consumers of the service see it; until start runs,
        // getId gives null.
        id = "site-" + context.getBundle().getVersion();
        context.registerService(CommandLineTask.class, this, null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run(CommandLine commandLine) {
    }
}
