package galvovan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;

/**
 * A home folder for the program, and the program started in it as a user
 * starts it.
 */
public class Program {

    public final File home;

    public Program() throws IOException {
        // Each Program gets a fresh temporary home; nothing here deletes it.
        home = Files.createTempDirectory("modelingtool").toFile();
    }

    public File getRepositories() {
        // Lies under home, which openHere and run make user.home.
        return new File(home, ".2conciliate/repositories");
    }

    public File getExtensions() {
        return new File(home, ".2conciliate/extensions");
    }

    /**
     * Copies the demo repository to the repositories folder under the name.
     */
    public File installDemo(String name) throws IOException {
        File folder = new File(getRepositories(), name);
        // Files.copy throws if repository.json already exists, so a name can be installed only
        // once per home.
        folder.mkdirs();
        try (InputStream in = Program.class.getResourceAsStream("/repositories/Demo/repository.json")) {
            Files.copy(in, new File(folder, "repository.json").toPath());
        }
        return folder;
    }

    /**
     * Writes a plug-in jar to the extensions folder: a bundle holding the
     * classes, started by the activator.
     */
    public void installPlugin(String name, Class<?> activator, String imports, Class<?>... classes) throws IOException {
        getExtensions().mkdirs();
        writePlugin(new File(getExtensions(), name + ".jar"), name, "1.0.0", activator, imports, classes);
    }

    /**
     * Writes a plug-in jar: a bundle of that name and version holding the
     * classes, started by the activator.
     */
    public static void writePlugin(File file, String name, String version, Class<?> activator, String imports,
            Class<?>... classes) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Bundle-ManifestVersion 2 selects the OSGi header rules under which Bundle-SymbolicName
        // applies.
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", name);
        attributes.putValue("Bundle-Name", name);
        attributes.putValue("Bundle-Version", version);
        attributes.putValue("Bundle-Activator", activator.getName());
        attributes.putValue("Import-Package", imports);
        // JarOutputStream writes the manifest as the first entry, where jar readers look for it.
        try (OutputStream out = new FileOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            List<Class<?>> all = new ArrayList<>(Arrays.asList(classes));
            // The activator is always added, so passing it in classes as well makes a duplicate
            // entry, which the jar stream rejects.
            all.add(activator);
            for (Class<?> cls : all) {
                // Nested classes of the listed ones are not added on their own; each must be
                // passed.
                String path = cls.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(path));
                // Class bytes come from the test's own class path.
                try (InputStream in = Program.class.getClassLoader().getResourceAsStream(path)) {
                    in.transferTo(jar);
                }
            }
        }
    }

    /**
     * Starts the extension framework in this process, with this home as
     * user.home, and opens the repository of that name.
     */
    public void openHere(String repository) throws Exception {
        // Sets user.home for the whole JVM, and it stays set after this call.
        System.setProperty("user.home", home.getPath());
        ExtensionFramework.start();
        ExtensionFramework.getService(MTConnectionFactory.class)
                .connectToLocalRepository(null, new File(getRepositories(), repository)).open();
    }

    public Result run(String... args) throws IOException, InterruptedException {
        return run(Map.of(), args);
    }

    /**
     * Runs galvovan.Main with the arguments and the environment variables
     * added, with this home as user.home.
     */
    public Result run(Map<String, String> environment, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "galvovan.Main"));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into the output, and the working folder is home.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).directory(home);
        // Added on top of the inherited environment, replacing any variable of the same name.
        builder.environment().putAll(environment);
        Process process = builder.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reads all the output before waitFor, so a full pipe cannot block the child.
        process.getInputStream().transferTo(output);
        return new Result(process.waitFor(), output.toString(StandardCharsets.UTF_8));
    }

    public static class Result {

        public final int status;
        public final String output;

        Result(int status, String output) {
            this.status = status;
            this.output = output;
        }

        @Override
        public String toString() {
            return "status " + status + ":\n" + output;
        }
    }
}
