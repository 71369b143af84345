package galvovan.cli;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.actions.CommandLineTask;

/**
 * A plug-in that registers a command line task, which prints the option it
 * is given.
 */
public class TaskPlugin implements BundleActivator, CommandLineTask {

    @Override
    public void start(BundleContext context) {
        // Registered without properties, so it has the default ranking.
        context.registerService(CommandLineTask.class, this, null);
    }

    @Override
    public void stop(BundleContext context) {
    }

    @Override
    public String getId() {
        // The id that the -ex argument is matched against.
        return "print-repository";
    }

    @Override
    public void run(CommandLine commandLine) {
        // The "repository" option carries the -n value. Output goes to stdout, where the tests
        // search for it.
        System.out.println("Task ran on repository " + commandLine.getOptionValue("repository"));
    }
}
