/*
 * Starts a repository server as a child Java process once for the class, serving a copy of the
 * demo repository with one user, and runs the command line against it with -r through Program.run.
 * The port is taken from the server's first output line and reused by every run. Each test gets
 * its own client home, while the server, and any change a test makes to its repository, lasts for
 * the whole class.
 */
package galvovan.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import galvovan.Program;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command line on a repository of the repository server stand-in.
 */
public class RemoteRepositoryTest {

    /**
     * Shared by all tests and destroyed in stopServer.
     */
    private static Process server;
    private static File serverDir;
    private static String port;

    private final Program program;

    /**
     * A new client home for each test, so a plug-in installed by one test is absent from the
     * others.
     */
    public RemoteRepositoryTest() throws Exception {
        program = new Program();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Program serverHome = new Program();
        // installDemo returns the Demo folder; its parent, the repositories folder, is what the
        // server is given.
        serverDir = serverHome.installDemo("Demo").getParentFile();
        // Writes the user file for the server, giving admin the password the tests pass as
        // correct.
        Files.write(new File(serverDir, "users.properties").toPath(), "admin=secret\n".getBytes(StandardCharsets.UTF_8));
        // The server is launched from its source file under stubs, relative to the working
        // directory, with the folder and 0 as its arguments.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/RepositoryServer.java", serverDir.getPath(), "0").redirectErrorStream(true).start();
        // Blocks until the server prints its first line and takes the text after the last space as
        // the port, so that line has to come before any test connects.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        port = line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Builds a full remote invocation of -cli -r with host, port, user, password, repository and
     * workspace, then appends the action arguments.
     */
    private Program.Result run(String password, String repository, String workspace, String... action) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-cli", "-r", "-h", "127.0.0.1", "-t", port,
                "-u", "admin", "-p", password, "-n", repository, "-w", workspace));
        args.addAll(Arrays.asList(action));
        return program.run(args.toArray(new String[0]));
    }

    private File write(String name, String content) throws Exception {
        File file = new File(program.home, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void scriptChangesTheRepositoryOnTheServer() throws Exception {
        // Loads the second model header, which the demo lists as Products, and renames it on the
        // server; the printed user name shows the login reached the script.
        File rename = write("rename.js", "var model = store.getCurrentWorkspace().findModelHeaders().get(1).load();\n"
                + "print('Renaming ' + model.getTitle() + ' as ' + store.getCurrentUser().getUserName());\n"
                + "model.setTitle(store.getCurrentLanguage(), 'Product range');\n"
                + "model.save();\n");
        Program.Result result = run("secret", "Demo", "Main", "-s", rename.getPath());
        assertEquals(result.toString(), 0, result.status);
        assertTrue(result.output.contains("Renaming Products as admin"));

        // A second process reads the title back, so the change must have been stored on the
        // server.
        File print = write("print.js", "print('Now ' + store.getCurrentWorkspace().findModelHeaders().get(1).getTitle())");
        result = run("secret", "Demo", "Main", "-s", print.getPath());
        assertTrue(result.toString(), result.output.contains("Now Product range"));
    }

    @Test
    public void exportAndTaskRunOnTheServersRepository() throws Exception {
        File out = new File(program.home, "out");
        Program.Result result = run("secret", "Demo", "Main", "-e", "-pp", "Default", "-o", out.getPath());
        assertEquals(result.toString(), 0, result.status);
        // Three models times four formats, whatever the titles are after the rename test.
        assertEquals(12, out.list().length);

        // Installed only after the export, into this test's own home.
        program.installPlugin("task-plugin", TaskPlugin.class, "org.osgi.framework,se.pelrabex.extensions.actions");
        result = run("secret", "Demo", "Main", "-ex", "print-repository");
        assertEquals(result.toString(), 0, result.status);
        assertTrue(result.toString(), result.output.contains("Task ran on repository Demo"));
    }

    @Test
    public void wrongPasswordRepositoryOrWorkspaceFails() throws Exception {
        File print = write("print.js", "print('script ran')");
        // Each row holds the expected message, then the password, repository and workspace, with
        // one wrong value per row.
        String[][] failures = {
            { "The server refused the user name or password of admin", "wrong", "Demo", "Main" },
            { "No such repository: Other", "secret", "Other", "Main" },
            { "No such workspace: Other", "secret", "Demo", "Other" },
        };
        for (String[] failure : failures) {
            Program.Result result = run(failure[1], failure[2], failure[3], "-s", print.getPath());
            assertEquals(result.toString(), 1, result.status);
            assertTrue(result.toString(), result.output.contains(failure[0]));
            // The script must not run once the connection fails.
            assertTrue(result.toString(), !result.output.contains("script ran"));
        }
    }

    @Test
    public void missingServerArgumentsPrintTheUsage() throws Exception {
        List<String> full = Arrays.asList("-cli", "-r", "-h", "127.0.0.1", "-t", port, "-u", "admin", "-p", "secret",
                "-n", "Demo", "-w", "Main", "-s", "x.js");
        // Each pair names an option and the message expected when that option and its value are
        // dropped.
        String[][] missing = { { "-h", "No host specified" }, { "-t", "No port specified" },
            { "-u", "No user name specified" }, { "-p", "No password specified" }, { "-w", "No workspace specified" } };
        for (String[] option : missing) {
            List<String> args = new ArrayList<>(full);
            int index = args.indexOf(option[0]);
            args.remove(index + 1);
            args.remove(index);
            Program.Result result = program.run(args.toArray(new String[0]));
            // Missing server arguments end like local usage mistakes, with status 255 and the
            // usage text.
            assertEquals(result.toString(), 255, result.status);
            assertTrue(result.toString(), result.output.contains(option[1]));
            assertTrue(result.toString(), result.output.contains("usage: ModelingToolCli.exe"));
        }
    }
}
