/*
 * Tests installing and updating plug-ins from an update site that is kept in a folder under the
 * test program's home. Before each test, a fresh Program is created, user.home is pointed at its
 * home and the framework is started, and the framework is closed after the test. version() writes
 * a plug-in jar into the site and returns its version XML, extension() wraps those versions in an
 * extension element, writeSite() writes extensions.xml, and updater() builds an
 * AutoExtensionUpdater over the folder's URL. Results are read from the jars in the program's
 * extension folder, from the command-line tasks the installed plug-ins register, and from the
 * labels of a visible ExtensionUpdateDialog. The last tests parse extensions and compare versions
 * straight from XML.
 */
package se.pelrabex.extender.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import galvovan.Program;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.ExtensionUpdateDialog;
import se.pelrabex.extensions.actions.CommandLineTask;

/**
 * Installing and updating plug-ins from an update site in a folder.
 */
public class ExtensionUpdateTest {

    /**
     * These are the packages the generated test plug-in jars import, as passed to
     * Program.writePlugin.
     */
    private static final String IMPORTS = "org.osgi.framework,se.pelrabex.extensions.actions";

    private Program program;
    private File site;

    @Before
    public void start() throws Exception {
        program = new Program();
        site = new File(program.home, "site");
        site.mkdirs();
        // The home directory is redirected to the program home, which is where the backup of a
        // replaced jar is expected later.
        System.setProperty("user.home", program.home.getPath());
        ExtensionFramework.start();
    }

    @After
    public void stop() {
        ExtensionFramework.close();
    }

    private static String extension(String name, boolean autoinstallable, String versions) {
        return "<extension><id>" + name + "</id><name>" + name + "</name><vendor>Tests</vendor>"
                + "<autoinstallable>" + autoinstallable + "</autoinstallable><versions>" + versions + "</versions></extension>";
    }

    /**
     * Writes the jar as name-number.jar and returns a version entry whose lower bound is closed
     * and whose upper bound is open, so from "5.0" to "7.0" gives the range [5.0,7.0).
     */
    private String version(String name, String number, String from, String to) throws Exception {
        Program.writePlugin(new File(site, name + "-" + number + ".jar"), name, number, SitePlugin.class, IMPORTS);
        return "<version version=\"" + number + "\"><download>" + name + "-" + number + ".jar</download>"
                + "<fromVersion open=\"false\">" + from + "</fromVersion><toVersion open=\"true\">" + to + "</toVersion></version>";
    }

    private void writeSite(String... extensions) throws Exception {
        Files.write(new File(site, "extensions.xml").toPath(),
                ("<extensions>" + String.join("", extensions) + "</extensions>").getBytes(StandardCharsets.UTF_8));
    }

    private AutoExtensionUpdater updater() throws Exception {
        // The file URL of the site folder is the base that download names are resolved against.
        return new AutoExtensionUpdater(new ExtensionManager(site.toURI().toURL()));
    }

    private static List<String> tasks() {
        List<String> ids = new ArrayList<>();
        // Collects the IDs of all CommandLineTask services now registered; an installed test
        // plug-in shows up as "site-" followed by its version.
        ExtensionFramework.getServices(CommandLineTask.class).forEach(task -> ids.add(task.getId()));
        return ids;
    }

    @Test
    public void autoInstallableCompatibleExtensionIsInstalled() throws Exception {
        // Only alpha should be installed: beta is not auto-installable, gamma's range [1.0,2.0)
        // does not match the running framework, and delta lists no versions.
        writeSite(extension("alpha", true, version("alpha", "1.0.0", "5.0", "7.0")),
                extension("beta", false, version("beta", "1.0.0", "5.0", "7.0")),
                extension("gamma", true, version("gamma", "1.0.0", "1.0", "2.0")),
                extension("delta", true, ""));
        updater().install();
        assertEquals(List.of("alpha-1.0.0.jar"), List.of(program.getExtensions().list()));
        assertEquals(List.of("site-1.0.0"), tasks());
    }

    @Test
    public void newerVersionReplacesTheInstalledOne() throws Exception {
        String first = version("alpha", "1.0.0", "5.0", "7.0");
        writeSite(extension("alpha", true, first));
        updater().install();
        writeSite(extension("alpha", true, first + version("alpha", "1.1.0", "5.0", "7.0")));
        // The 1.1.0 jar is deleted while the site still lists it, so the first update attempt has
        // to fail.
        new File(site, "alpha-1.1.0.jar").delete();
        updater().update(List.of(updater().check().get(0).getAvailable()));
        assertTrue(shownError().contains("Could not update alpha"));
        assertEquals("a failed update keeps the old jar", List.of("alpha-1.0.0.jar"), List.of(program.getExtensions().list()));
        // Writing the site again also writes the 1.1.0 jar again through version().
        writeSite(extension("alpha", true, first + version("alpha", "1.1.0", "5.0", "7.0")));

        AutoExtensionUpdater updater = updater();
        List<ExtensionManager.UpdateInfo> updates = updater.check();
        assertEquals(1, updates.size());
        // The installed version declares no resources to download.
        assertFalse(updates.get(0).getInstalled().hasResources());
        assertEquals("1.1.0", updates.get(0).getAvailable().getVersion().getVersionNumber());
        updater.update(List.of(updates.get(0).getAvailable()));
        // The replaced jar is moved into a backup folder under the redirected home.
        assertTrue(new File(program.home, ".2conciliate/extensions-backup/alpha-1.0.0.jar").isFile());
        assertEquals(List.of("alpha-1.1.0.jar"), List.of(program.getExtensions().list()));
        assertEquals(List.of("site-1.1.0"), tasks());
        // Once 1.1.0 is installed, check() finds nothing newer.
        assertTrue(updater().check().isEmpty());
    }

    /**
     * Runs on the event dispatch thread and waits for it, collecting the label text of each
     * visible ExtensionUpdateDialog and hiding that dialog, so the next check starts with no
     * dialog shown.
     */
    private static String shownError() throws Exception {
        StringBuilder text = new StringBuilder();
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof ExtensionUpdateDialog && window.isVisible()) {
                    labels(window, text);
                    window.setVisible(false);
                }
            }
        });
        return text.toString();
    }

    /**
     * Walks the component tree depth first, appending each JLabel's text plus a newline and
     * descending into every other container.
     */
    private static void labels(Container container, StringBuilder text) {
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                text.append(((JLabel) component).getText()).append('\n');
            } else if (component instanceof Container) {
                labels((Container) component, text);
            }
        }
    }

    @Test
    public void brokenSiteOrMissingJarIsShown() throws Exception {
        // An unterminated XML document makes the site unreadable, and the dialog shows the
        // extensions.xml URL.
        Files.write(new File(site, "extensions.xml").toPath(), "<extensions><extension>".getBytes(StandardCharsets.UTF_8));
        updater().install();
        String error = shownError();
        assertTrue(error, error.contains("An error occurred while updating:\nCould not read " + site.toURI() + "extensions.xml"));

        writeSite(extension("alpha", true, version("alpha", "1.0.0", "5.0", "7.0")));
        new File(site, "alpha-1.0.0.jar").delete();
        updater().install();
        error = shownError();
        assertTrue(error, error.contains("Could not download " + site.toURI() + "alpha-1.0.0.jar"));
        // A failed download registers no task.
        assertTrue(tasks().isEmpty());
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void extensionIsReadFromItsElementOrByXPath() throws Exception {
        // the XPath of the program, as Main sets it
        System.setProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom",
                "net.sf.saxon.xpath.XPathFactoryImpl");
        // The version numbered 1.10 must be chosen as the current one even though 1.2 comes first
        // in the document and, compared as text, sorts after 1.10.
        String xml = extension("alpha", true, "<version version=\"1.2\"><download>a-1.2.jar</download>"
                + "<fromVersion>5.0</fromVersion><toVersion open=\"true\">7.0</toVersion>"
                + "<resources><download>help.pdf</download></resources></version>"
                + "<version version=\"1.10\"><download>a-1.10.jar</download><updateinfo>Faster</updateinfo>"
                + "<fromVersion>5.0</fromVersion><toVersion>7.0</toVersion></version>");
        Element element = parse(xml);
        // Moves the children of a deep copy into a DocumentFragment, so the same data is read once
        // from an element and once from a fragment.
        DocumentFragment fragment = element.getOwnerDocument().createDocumentFragment();
        Element copy = (Element) element.cloneNode(true);
        while (copy.hasChildNodes()) {
            fragment.appendChild(copy.getFirstChild());
        }
        for (Extension extension : new Extension[] { new Extension(element), new Extension(fragment) }) {
            assertEquals("alpha", extension.getName());
            assertEquals("Tests", extension.getVendor());
            assertTrue(extension.isAutoInstallable());
            assertEquals("1.10", extension.getVersion().getVersionNumber());
            assertEquals("Faster", extension.getVersion().getUpdateInfo());
            assertEquals("a-1.10.jar", extension.getVersion().getDownloadUrl());
            // Without open attributes both bounds are closed, and open="true" on toVersion turns
            // the upper end into ")".
            assertEquals("[5.0,7.0]", extension.getVersion().getCompatibleFrameworkVersion());
            // Index 0 holds version 1.2, the only one with a resources download.
            assertEquals(List.of("help.pdf"), extension.getVersions().get(0).resources());
            assertEquals("[5.0,7.0)", extension.getVersions().get(0).getCompatibleFrameworkVersion());
        }
    }

    @Test
    public void versionsAreOrderedByNumbers() {
        // Numbers compare part by part as integers, so 1.10 is above 1.9; 1.0 equals 1.0.0, 1.0.1
        // is above 1.0, and 1.01 equals 1.1 including its hash. Non-numeric parts still order,
        // with beta above alpha.
        assertTrue(new Extension.Version("1.10").compareTo(new Extension.Version("1.9")) > 0);
        assertEquals(0, new Extension.Version("1.0").compareTo(new Extension.Version("1.0.0")));
        assertTrue(new Extension.Version("1.0.1").compareTo(new Extension.Version("1.0")) > 0);
        assertTrue(new Extension.Version("2.0.beta").compareTo(new Extension.Version("2.0.alpha")) > 0);
        assertEquals(new Extension.Version("1.1"), new Extension.Version("1.01"));
        assertEquals(new Extension.Version("1.1").hashCode(), new Extension.Version("1.01").hashCode());
        // The first two parts are equal as numbers, so the third part decides, and 2 is less than
        // 3.
        assertTrue(new Extension.Version("1.01.2").compareTo(new Extension.Version("1.1.3")) < 0);
    }

    @Test
    public void compatibleVersionsIncludeClosedEndsOnly() throws Exception {
        // Only ranges 1 and 2 survive: each reaches 6.0.0 through a closed end, while 3 and 4
        // leave it out through an open end and 5 has a lower bound that is not a number.
        Extension extension = new Extension(parse(extension("alpha", true,
                range("1", "6.0.0", false, "7.0", true) + range("2", "5.0", false, "6.0.0", false)
                + range("3", "5.0", false, "6.0.0", true) + range("4", "6.0.0", true, "7.0", false)
                + range("5", "five", false, "7.0", false)))).makeCompatible();
        List<String> kept = new ArrayList<>();
        extension.getVersions().forEach(v -> kept.add(v.getVersionNumber()));
        assertEquals("[1, 2]", kept.toString());
        Extension none = new Extension(parse(extension("beta", true, range("1", "1.0", false, "2.0", false))))
                .makeCompatible();
        // With no compatible version left, getVersion() is null, and calling makeCompatible again
        // gives an equal extension with the same hash.
        assertNull(none.getVersion());
        assertEquals(none, none.makeCompatible());
        assertEquals(none.hashCode(), none.makeCompatible().hashCode());
    }

    /**
     * Builds a version entry with explicit open flags on both bounds, where every entry downloads
     * x.jar.
     */
    private static String range(String number, String from, boolean openFrom, String to, boolean openTo) {
        return "<version version=\"" + number + "\"><download>x.jar</download><fromVersion open=\"" + openFrom + "\">"
                + from + "</fromVersion><toVersion open=\"" + openTo + "\">" + to + "</toVersion></version>";
    }
}
