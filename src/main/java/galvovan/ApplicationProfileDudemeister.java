package galvovan;

import java.util.Properties;

/**
 * The application profile: what 2conciliate.properties sets.
 */
public class ApplicationProfileDudemeister {

    private static ApplicationProfileDudemeister instance;

    private final Properties settings;

    private ApplicationProfileDudemeister() {
        settings = AppData.loadSettings();
    }

    public static synchronized ApplicationProfileDudemeister instance() {
        if (instance == null) {
            instance = new ApplicationProfileDudemeister();
        }
        return instance;
    }

    /**
     * @return the folder of the local repositories, or null if the settings do
     *         not name one
     */
    public String getLocalRepositoryPath() {
        return settings.getProperty("repositoriesPath");
    }
}
