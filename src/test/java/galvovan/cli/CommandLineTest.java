/*
 * Runs the command line as a separate Java process through Program.run and checks its exit status,
 * its merged output and the files it leaves. Each test gets a new instance, so each starts from
 * its own temporary home holding an untouched copy of the demo repository named Demo, and no test
 * sees another's changes. Usage mistakes are expected to end with status 255 and the usage text;
 * failures after the arguments are accepted end with status 1.
 */
package galvovan.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import galvovan.Program;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The command line's jobs, run as a user runs them.
 */
public class CommandLineTest {

    /**
     * The layer id handed to visibleLayers in the layer test; the symbols that test expects and
     * forbids depend on which layer it names.
     */
    private static final String MAIN_LAYER = "6f1d2c7e-3a40-4a55-9d0e-5b1f0c2a7e11";

    private final Program program;

    /**
     * Built anew for each test method, so installDemo copies a fresh repository.json into a new
     * temporary folder every time.
     */
    public CommandLineTest() throws IOException {
        program = new Program();
        program.installDemo("Demo");
    }

    /**
     * Writes the text as UTF-8 into the home folder, which is also the child process's working
     * directory, and returns the file so its path can be passed as an argument.
     */
    private File write(String name, String content) throws IOException {
        File file = new File(program.home, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void argumentMistakesPrintTheUsage() throws Exception {
        // In each row the first element is the message expected in the output and the rest are the
        // arguments.
        String[][] mistakes = {
            { "Local or remote repository not specified", "-cli", "-n", "Demo", "-s", "x.js" },
            { "No action specified", "-cli", "-l", "-n", "Demo" },
            { "No output path specified", "-cli", "-l", "-n", "Demo", "-e", "-pp", "Default" },
            { "No profile specified", "-cli", "-l", "-n", "Demo", "-e", "-o", "out" },
            { "Script file not found", "-cli", "-l", "-n", "Demo", "-s", "missing.js" },
        };
        for (String[] mistake : mistakes) {
            // copyOfRange drops the message at index 0, so for the first row the process gets -cli
            // -n Demo -s x.js, with neither -l nor -r.
            Program.Result result = program.run(Arrays.copyOfRange(mistake, 1, mistake.length));
            assertEquals(result.toString(), 255, result.status);
            assertTrue(result.toString(), result.output.contains(mistake[0]));
            assertTrue(result.toString(), result.output.contains("usage: ModelingToolCli.exe"));
        }
    }

    @Test
    public void scriptReadsAndChangesTheRepository() throws Exception {
        // Prints every header title, then renames the first header's model; in the demo's order of
        // Order process, Products and Handle order, that is Order process.
        File script = write("rename.js",
                "var models = store.getCurrentWorkspace().findModelHeaders();\n"
                + "for each (var header in models) print('Model: ' + header.getTitle());\n"
                + "var model = models.get(0).load();\n"
                + "model.setTitle(store.getCurrentLanguage(), 'Order handling');\n"
                + "model.save();\n");
        Program.Result result = program.run("-cli", "-l", "-n", "Demo", "-s", script.getPath());
        assertEquals(result.toString(), 0, result.status);
        // The titles are checked in the order the script printed them, each ending with a newline.
        assertTrue(result.output.contains("Model: Order process\nModel: Products\nModel: Handle order\n"));
        // Reads the saved file back from disk, so the assertions prove the new title was written
        // and the old one is gone.
        String saved = read(new File(program.getRepositories(), "Demo/repository.json"));
        assertTrue(saved.contains("\"Order handling\""));
        assertFalse(saved.contains("\"Order process\""));
    }

    @Test
    public void repositoryOfAnotherFormatIsRefused() throws Exception {
        File file = new File(program.getRepositories(), "Demo/repository.json");
        // A plain text swap that relies on the file spelling the field with no space after the
        // colon; once the format is refused, the script must not run.
        Files.write(file.toPath(), read(file).replace("\"formatVersion\":1", "\"formatVersion\":2")
                .getBytes(StandardCharsets.UTF_8));
        File script = write("print.js", "print('script ran')");
        Program.Result result = program.run("-cli", "-l", "-n", "Demo", "-s", script.getPath());
        assertEquals(result.toString(), 1, result.status);
        assertTrue(result.toString(), result.output.contains("The repository can not be opened with this version"));
        assertFalse(result.output.contains("script ran"));
    }

    @Test
    public void exportWithStoredProfileWritesEveryModelInEveryFormat() throws Exception {
        File out = new File(program.home, "out");
        Program.Result result = program.run("-cli", "-l", "-n", "Demo", "-e", "-pp", "Default", "-o", out.getPath());
        assertEquals(result.toString(), 0, result.status);
        // File.list gives no defined order, so the names are sorted before being compared; three
        // models times four formats make twelve files.
        String[] files = out.list();
        Arrays.sort(files);
        assertEquals(Arrays.asList(
                "Handle order.emf", "Handle order.eps", "Handle order.png", "Handle order.svg",
                "Order process.emf", "Order process.eps", "Order process.png", "Order process.svg",
                "Products.emf", "Products.eps", "Products.png", "Products.svg"), Arrays.asList(files));
        assertTrue(read(new File(out, "Products.svg")).contains(">Customer</text>"));
        assertTrue(read(new File(out, "Products.eps")).startsWith("%!PS-Adobe"));
        byte[] emf = Files.readAllBytes(new File(out, "Products.emf").toPath());
        // Bytes 40 to 43 of an EMF file hold the header signature, a space followed by EMF.
        assertEquals(" EMF", new String(emf, 40, 4, StandardCharsets.US_ASCII));
        assertTrue("the demo licence watermarks PNG images", hasRedPixel(ImageIO.read(new File(out, "Products.png"))));
    }

    @Test
    public void pluginCanNotOutrankTheDemoLicence() throws Exception {
        // LicensedPlugin registers its Activation at ranking 100 and claims a full licence; the
        // red pixel check below shows the watermark is still drawn.
        program.installPlugin("licensed-plugin", LicensedPlugin.class,
                "org.osgi.framework,se.pelrabex.extensions.activation");
        // The profile file limits the export to one model and one format, so only Products.png is
        // needed.
        File profile = write("profile.properties", "models=Products\nformats=image/png\n");
        File out = new File(program.home, "out");
        Program.Result result = program.run("-cli", "-l", "-n", "Demo", "-e", "-ppf", profile.getPath(), "-o", out.getPath());
        assertEquals(result.toString(), 0, result.status);
        assertTrue(hasRedPixel(ImageIO.read(new File(out, "Products.png"))));
    }

    /**
     * Looks for any pixel whose red channel beats its green by more than 30: 0xD9383A gives 217
     * against 56 + 30 and counts, while 0xBBBBBB gives 187 against 217 and does not. Alpha and
     * blue are ignored.
     */
    private static boolean hasRedPixel(BufferedImage image) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                if (((rgb >> 16) & 0xFF) > ((rgb >> 8) & 0xFF) + 30) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exportWithProfileFileDrawsTheVisibleLayers() throws Exception {
        File profile = write("profile.properties", "models=Order process\nformats=image/svg+xml\n");
        File out = new File(program.home, "out");
        // -D passes visibleLayers as a property of the export; only that layer's symbols and the
        // background layer's are expected in the SVG.
        Program.Result result = program.run("-cli", "-l", "-n", "Demo", "-e", "-ppf", profile.getPath(),
                "-o", out.getPath(), "-D", "visibleLayers=" + MAIN_LAYER);
        assertEquals(result.toString(), 0, result.status);
        assertEquals(Arrays.asList("Order process.svg"), Arrays.asList(out.list()));
        String svg = read(new File(out, "Order process.svg"));
        assertTrue("a symbol of the visible layer", svg.contains(">Ship goods</text>"));
        assertTrue("a symbol of the background layer", svg.contains(">Orders arrive by mail and web</text>"));
        assertFalse("a symbol of a hidden layer", svg.contains(">Send invoice</text>"));
        assertTrue("the model's size", svg.contains("width=\"570\" height=\"250\""));
    }

    @Test
    public void taskOfPluginRunsWithTheOptions() throws Exception {
        program.installPlugin("task-plugin", TaskPlugin.class, "org.osgi.framework,se.pelrabex.extensions.actions");
        // -ex selects a plug-in task by its id; TaskPlugin prints the repository option, which
        // comes from -n.
        Program.Result result = program.run("-cli", "-l", "-n", "Demo", "-ex", "print-repository");
        assertEquals(result.toString(), 0, result.status);
        assertTrue(result.toString(), result.output.contains("Task ran on repository Demo"));

        // An id that no plug-in registers fails with status 1, not with the usage status.
        result = program.run("-cli", "-l", "-n", "Demo", "-ex", "no-such-task");
        assertEquals(result.toString(), 1, result.status);
        assertTrue(result.toString(), result.output.contains("Could not find task with id: no-such-task"));
    }

    @Test
    public void retiredStartsExitAtOnce() throws Exception {
        // These start options run without -cli or any repository and are expected to end at once
        // with status 0.
        for (String start : new String[] { "-usb", "-jnlp" }) {
            Program.Result result = program.run(start);
            assertEquals(result.toString(), 0, result.status);
            assertTrue(result.toString(), result.output.contains("no longer available"));
        }
    }

    @Test
    public void userHomeArgumentMovesTheApplicationFolder() throws Exception {
        // A second home holds the repository and the plug-in; the run's own home, set as user.home
        // by Program.run, has neither.
        Program other = new Program();
        other.installDemo("Elsewhere");
        other.installPlugin("task-plugin", TaskPlugin.class, "org.osgi.framework,se.pelrabex.extensions.actions");
        // The argument names the variable in lower case inside percent signs while the environment
        // sets it in upper case; the test expects the placeholder to resolve to MODELING_HOME and
        // to replace the user.home that Program.run passed.
        Program.Result result = program.run(Map.of("MODELING_HOME", other.home.getPath()),
                "-cli", "-l", "-n", "Elsewhere", "-ex", "print-repository", "-user.home=%modeling_home%");
        assertEquals(result.toString(), 0, result.status);
        assertTrue(result.toString(), result.output.contains("Task ran on repository Elsewhere"));
    }
}
