package se.pelrabex.extensions.actions;

/**
 * A service that the command line runs with -ex ID.
 */
public interface CommandLineTask {

    /**
     * The options the command line was started with.
     */
    interface CommandLine {

        boolean hasOption(String option);

        String getOptionValue(String option);
    }

    String getId();

    void run(CommandLine commandLine) throws Exception;
}
