/*
 * export resolves the profile, then picks the matching exporters. It loads each selected model and
 * writes it once per exporter, handing the bytes to an UploadProfile that decides where they go;
 * CliFileUpload writes them into a folder. Either setProfileName or setProfileFile must be called
 * before export. A profile name is looked up in the current repository and takes precedence;
 * otherwise the profile file is read.
 */
package galvovan.cli;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Exports the images of the current workspace's models as a publish profile
 * says: the models by title ("models", all when empty), the formats by mime
 * type ("formats", all when empty), and the other keys as exporter properties,
 * over which the command line's own properties go.
 */
public class CustomExportCLI {

    private static final Logger LOG = Logger.getLogger(CustomExportCLI.class.getName());

    /**
     * Command-line properties. They are added after the profile and before the per-model defaults,
     * so they replace profile keys and also the computed width, height and image folder.
     */
    private final Map<String, String> parameters;
    private String profileName;
    private File profileFile;

    public CustomExportCLI(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setProfileFile(File profileFile) {
        this.profileFile = profileFile;
    }

    public void export(UploadProfile uploadProfile) throws IOException {
        MTStore store = ExtensionFramework.getStore();
        Properties profile = loadProfile(store);
        List<String> models = split(profile.getProperty("models"));
        List<String> formats = split(profile.getProperty("formats"));
        Properties properties = new Properties();
        properties.putAll(profile);
        // These two keys steer which models and formats are used, so they are removed before the
        // rest goes to the exporters. A command-line parameter with either name is added
        // afterwards and would still reach them.
        properties.remove("models");
        properties.remove("formats");
        properties.putAll(parameters);

        List<ModelImageExporter> exporters = new ArrayList<>();
        for (ModelImageExporter exporter : ExtensionFramework.getServices(ModelImageExporter.class)) {
            // Formats must equal the exporter's mime type exactly: formats=image/png keeps only an
            // exporter that reports image/png.
            if (formats.isEmpty() || formats.contains(exporter.getMimeType())) {
                exporters.add(exporter);
            }
        }
        // Stops before any model is loaded when no registered exporter matches the list, or when
        // no exporter is registered at all.
        if (exporters.isEmpty()) {
            throw new IOException("No image exporter for the formats " + formats);
        }

        for (MTModelHeader header : store.getCurrentWorkspace().findModelHeaders()) {
            // A title must equal a trimmed profile entry exactly. Models that are not listed are
            // skipped without being loaded.
            if (!models.isEmpty() && !models.contains(header.getTitle())) {
                continue;
            }
            MTCompleteModel model = header.load();
            Rectangle bounds = model.getBounds();
            for (ModelImageExporter exporter : exporters) {
                // A fresh copy for each model and exporter, so the putIfAbsent defaults computed
                // for one model do not carry over to the next.
                Properties modelProperties = new Properties();
                modelProperties.putAll(properties);
                // The image reaches the model's far edge plus a 10 pixel margin: bounds at x 40
                // with width 300 give a width of 350.
                modelProperties.putIfAbsent("width", Integer.toString(bounds.x + bounds.width + 10));
                modelProperties.putIfAbsent("height", Integer.toString(bounds.y + bounds.height + 10));
                modelProperties.putIfAbsent("fillImgDirectory", uploadProfile.getDirectory().getPath());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                exporter.write(model, store.getCurrentLanguage(), out, modelProperties);
                // Characters that Windows forbids in file names become underscores, and the
                // exporter filter's first extension is appended. A model titled a/b with first
                // extension png becomes a_b.png. Titles that clean to the same text give the same
                // file name.
                String fileName = model.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_")
                        + "." + exporter.getFilter().getExtensions()[0];
                uploadProfile.upload(fileName, out.toByteArray());
                LOG.log(Level.INFO, "Exported {0}", fileName);
            }
        }
    }

    private Properties loadProfile(MTStore store) throws IOException {
        if (profileName != null) {
            Properties profile = store.getCurrentRepository().getPublishProfile(profileName);
            if (profile == null) {
                throw new IOException("The repository has no publish profile named " + profileName);
            }
            return profile;
        }
        Properties profile = new Properties();
        try (InputStream in = Files.newInputStream(profileFile.toPath())) {
            profile.load(in);
        }
        return profile;
    }

    /**
     * Splits on commas, trims each item and drops blank items. Null, empty or " , " therefore
     * gives an empty list, which the callers treat as no filter.
     */
    private static List<String> split(String list) {
        List<String> result = new ArrayList<>();
        for (String item : list == null ? new String[0] : list.split(",")) {
            if (!item.trim().isEmpty()) {
                result.add(item.trim());
            }
        }
        return result;
    }

    /**
     * Uploads into a folder.
     */
    public static class CliFileUpload implements UploadProfile {

        private final File outputDir;

        public CliFileUpload(File outputDir) {
            this.outputDir = outputDir;
        }

        @Override
        public File getDirectory() {
            return outputDir;
        }

        @Override
        public void upload(String fileName, byte[] content) throws IOException {
            // Files.write creates the file or truncates an existing one; the folder must already
            // exist.
            Files.write(new File(outputDir, fileName).toPath(), content);
        }
    }
}
