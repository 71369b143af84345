package galvovan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application folder, ${user.home}/.2conciliate, with the settings file
 * 2conciliate.properties, the log, the OSGi cache and the extensions folder.
 * Paths follow user.home as it is when they are asked for.
 */
public class AppData {

    public static final String SETTINGS_FILE = "2conciliate.properties";

    /**
     * Makes the application folder and writes the default settings on the
     * first start.
     */
    public AppData(String version) {
        File settings = getSettingsFile();
        getExtensionsFolder().mkdirs();
        if (!settings.exists()) {
            try (OutputStream out = new FileOutputStream(settings)) {
                getDefaultSettings().store(out, "2conciliate " + version);
            } catch (IOException ex) {
                Logger.getLogger(AppData.class.getName()).log(Level.SEVERE, "Could not write " + settings, ex);
            }
        }
    }

    public static File getFolder() {
        return new File(System.getProperty("user.home"), ".2conciliate");
    }

    public static File getSettingsFile() {
        return new File(getFolder(), SETTINGS_FILE);
    }

    public static File getExtensionsFolder() {
        return new File(getFolder(), "extensions");
    }

    /**
     * @return the settings file's keys, or the default settings if there is no
     *         settings file
     */
    public static Properties loadSettings() {
        File file = getSettingsFile();
        if (!file.exists()) {
            return getDefaultSettings();
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException ex) {
            Logger.getLogger(AppData.class.getName()).log(Level.SEVERE, "Could not read " + file, ex);
        }
        return settings;
    }

    public static Properties getDefaultSettings() {
        Properties settings = new Properties();
        settings.setProperty("repositoriesPath", new File(getFolder(), "repositories").getPath());
        settings.setProperty("proxyHost", "");
        settings.setProperty("proxyPort", "");
        settings.setProperty("nonProxyHosts", "");
        settings.setProperty("localRepository", "true");
        settings.setProperty("localRepositoryFolderView", "false");
        settings.setProperty("localRepositoryBackup", "true");
        settings.setProperty("localRepositoryRestore", "true");
        settings.setProperty("localRepositoryRestoreDemo", "true");
        settings.setProperty("updateSite", "");
        return settings;
    }
}
