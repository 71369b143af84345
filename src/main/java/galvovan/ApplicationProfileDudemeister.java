package galvovan;

import java.util.Properties;

/**
 * The application profile: what 2conciliate.properties sets.
 */
public class ApplicationProfileDudemeister {

    private static ApplicationProfileDudemeister instance;

    private final Properties settings;
    private final Properties defaults = AppData.getDefaultSettings();

    private ApplicationProfileDudemeister() {
        settings = AppData.loadSettings();
    }

    /**
     * Reads the settings anew, after they were changed.
     */
    public static synchronized void reload() {
        instance = null;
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

    public boolean isLocalRepositoryEnabled() {
        return isSet("localRepository");
    }

    public boolean isLocalRepositoryFolderViewEnabled() {
        return isSet("localRepositoryFolderView");
    }

    public boolean isLocalRepositoryBackupEnabled() {
        return isSet("localRepositoryBackup");
    }

    public boolean isLocalRepositoryRestoreEnabled() {
        return isSet("localRepositoryRestore");
    }

    public boolean isLocalRepositoryRestoreDemoEnabled() {
        return isSet("localRepositoryRestoreDemo");
    }

    /**
     * @return the flag's setting, or its default if the settings lack it
     */
    private boolean isSet(String key) {
        return Boolean.parseBoolean(settings.getProperty(key, defaults.getProperty(key)));
    }
}
