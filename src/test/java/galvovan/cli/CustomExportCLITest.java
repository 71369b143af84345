/*
 * Drives CustomExportCLI inside the test's own process against the demo repository, which the
 * class opens once and shares with every test. Each exported file goes to an UploadProfile that
 * records its name and content in a map instead of writing it, and the tests check what was
 * recorded or which IOException was thrown.
 */
package galvovan.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import galvovan.Program;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * How a publish profile and the command line's properties decide an export.
 */
public class CustomExportCLITest {

    /**
     * Static because the framework and the repository are opened once in open and closed in close.
     */
    private static Program program;

    /**
     * JUnit makes a new instance for each test, so this map starts empty in each; insertion order
     * keeps the upload order.
     */
    private final Map<String, String> uploads = new LinkedHashMap<>();
    private final UploadProfile recorder = new UploadProfile() {
        @Override
        public File getDirectory() {
            return program.home;
        }

        @Override
        public void upload(String fileName, byte[] content) {
            // Decodes as UTF-8, which suits the SVG checks; binary formats are stored too but only
            // counted.
            uploads.put(fileName, new String(content, StandardCharsets.UTF_8));
        }
    };

    @BeforeClass
    public static void open() throws Exception {
        program = new Program();
        program.installDemo("Demo");
        // openHere sets user.home for the whole JVM and starts the framework here, so
        // CustomExportCLI works on this repository.
        program.openHere("Demo");
    }

    @AfterClass
    public static void close() {
        ExtensionFramework.close();
    }

    private CustomExportCLI withProfileFile(String profile, Map<String, String> parameters) throws IOException {
        File file = new File(program.home, "profile.properties");
        // The profile is written in ISO 8859-1, the encoding Properties uses for byte streams.
        Files.write(file.toPath(), profile.getBytes(StandardCharsets.ISO_8859_1));
        CustomExportCLI export = new CustomExportCLI(parameters);
        export.setProfileFile(file);
        return export;
    }

    @Test
    public void commandLinePropertiesGoOverTheProfile() throws Exception {
        // The profile asks for width 100 and the parameters ask for 300, and 300 wins; height,
        // absent from both, falls back to the model's own 110.
        withProfileFile("models=Products, Handle order\nformats=image/svg+xml\nwidth=100\n", Map.of("width", "300"))
                .export(recorder);
        assertEquals(2, uploads.size());
        assertTrue(uploads.get("Products.svg").contains("width=\"300\""));
        assertTrue("no profile height: the model's", uploads.get("Handle order.svg").contains("height=\"110\""));
    }

    @Test
    public void profileWithoutModelsOrFormatsExportsAll() throws Exception {
        withProfileFile("models=\n", Map.of()).export(recorder);
        // An empty models entry and no formats entry yield every model in every format: three
        // times four is twelve.
        assertEquals(12, uploads.size());
    }

    @Test
    public void missingProfileOrFormatFails() throws Exception {
        CustomExportCLI export = new CustomExportCLI(Map.of());
        export.setProfileName("Nothing");
        try {
            export.export(recorder);
            fail();
        } catch (IOException ex) {
            assertEquals("The repository has no publish profile named Nothing", ex.getMessage());
        }
        try {
            withProfileFile("formats=image/gif\n", Map.of()).export(recorder);
            fail();
        } catch (IOException ex) {
            assertEquals("No image exporter for the formats [image/gif]", ex.getMessage());
        }
        // Both failures happen before any upload, so the recorder stays empty.
        assertTrue(uploads.isEmpty());
    }
}
