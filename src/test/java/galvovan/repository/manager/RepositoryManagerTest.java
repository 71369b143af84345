/*
 * Drives a single RepositoryManager, its RepositoryActions and its dialogs inside the test's own
 * process, with user.home pointed at a temporary home and the extension framework running. The
 * window, the settings file and the repositories folder are shared by every test: the folder is
 * emptied before each test, and tests that change a setting set it back at their end. Tree rows,
 * menu texts and dialog texts are read back through small helpers, and work that must happen on
 * the Swing thread runs there through invokeAndWait.
 */
package galvovan.repository.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import galvovan.AppData;
import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.Program;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.about.LicenseInfoDialog;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.settings.ApplicationSettingsDialog;
import se.pelrabex.mt.store.Repository;

/**
 * The repository manager window and its actions on the local repositories.
 */
public class RepositoryManagerTest {

    private static Program program;
    private static RepositoryManager manager;
    private static RepositoryActions actions;
    private static File root;

    @BeforeClass
    public static void start() throws Exception {
        program = new Program();
        // Set before reload and the framework start, so both run with the temporary home already
        // in place.
        System.setProperty("user.home", program.home.getPath());
        ApplicationProfileDudemeister.reload();
        ExtensionFramework.start();
        // The manager is built on the event thread, and invokeAndWait returns only once it exists.
        EventQueue.invokeAndWait(() -> manager = new RepositoryManager());
        actions = new RepositoryActions(manager);
        // Every test creates its repositories under this folder.
        root = manager.getRepositoriesFolder();
    }

    @AfterClass
    public static void stop() {
        manager.dispose();
        ExtensionFramework.close();
    }

    @Before
    public void empty() throws IOException {
        // Reverse path order lists each file before the folder holding it, for example
        // Team/Beta/repository.json before Team/Beta before Team, so each folder is empty when
        // File.delete reaches it; root itself stays.
        for (File file : root.listFiles()) {
            Files.walk(file.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
        }
    }

    private static void setFolderView(boolean on) throws IOException {
        set("localRepositoryFolderView", Boolean.toString(on));
    }

    /**
     * Loads the stored settings, changes one key, writes the whole file back, then tells the
     * manager, so the tree reflects the setting when this returns.
     */
    private static void set(String key, String value) throws IOException {
        Properties settings = AppData.loadSettings();
        settings.setProperty(key, value);
        try (OutputStream out = Files.newOutputStream(AppData.getSettingsFile().toPath())) {
            settings.store(out, null);
        }
        manager.settingsChanged();
    }

    /**
     * Collects the file name of each visible tree row from top to bottom; rows inside collapsed
     * nodes are not counted.
     */
    private static List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < manager.tree.getRowCount(); row++) {
            names.add(RepositoryManager.file(manager.tree.getPathForRow(row)).getName());
        }
        return names;
    }

    /**
     * fail throws an AssertionError, not an IOException, so it escapes the catch; the message has
     * to match exactly.
     */
    private static void fails(String message, IOTask task) {
        try {
            task.run();
            fail("expected: " + message);
        } catch (IOException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    /**
     * Like Runnable but allowed to throw IOException, so action calls fit in lambdas.
     */
    private interface IOTask {
        void run() throws IOException;
    }

    @Test
    public void repositoriesAreShownInFoldersOnlyWithFolderView() throws Exception {
        actions.createRepository(root, "Alpha");
        File folder = actions.createFolder(root, "Team");
        actions.createRepository(folder, "Beta");
        // With folder view off the tree lists repositories flat and hides Team; with it on, Team
        // appears above Beta.
        setFolderView(false);
        assertEquals(List.of("Alpha", "Beta"), shown());
        assertFalse(menuItems(0).contains("New folder..."));
        setFolderView(true);
        assertEquals(List.of("Alpha", "Team", "Beta"), shown());
        assertTrue(menuItems(0).contains("New folder..."));
        assertTrue(menuItems(1).contains("Remove folder"));
        // Row 2 is Beta inside Team, so the selection yields both the repository and its folder.
        manager.tree.setSelectionRow(2);
        assertEquals(List.of(new File(folder, "Beta")), manager.getSelectedRepositories());
        assertEquals(folder, manager.getSelectedFolder());
        // Puts the shared setting back for the other tests.
        setFolderView(false);
    }

    @Test
    public void newRepositoryIsNamedAndRenamed() throws Exception {
        // The spaces around the name are trimmed before it becomes the title.
        File sales = actions.createRepository(root, " Sales ");
        Repository created = Repository.readLocal(sales);
        assertEquals("Sales", created.getTitle());
        assertEquals("Main", created.getWorkspaces().get(0).getTitle());
        fails("The name is empty.", () -> actions.createRepository(root, "  "));
        fails("Sales is taken.", () -> actions.createRepository(root, "Sales"));
        // The message lists the forbidden characters, escaped here, and ends with the rejected
        // name.
        fails("A name can not hold \\ / : * ? \" < > | or begin with a dot: a/b", () -> actions.createRepository(root, "a/b"));

        File renamed = actions.renameRepository(sales, "Marketing");
        assertFalse(sales.exists());
        assertEquals("Marketing", Repository.readLocal(renamed).getTitle());
        actions.removeRepositories(List.of(renamed));
        assertFalse(renamed.exists());
    }

    @Test
    public void onlyEmptyFoldersAreRemoved() throws Exception {
        File folder = actions.createFolder(root, "Team");
        actions.createRepository(folder, "Beta");
        File renamed = actions.renameFolder(folder, "Crew");
        assertTrue(new File(renamed, "Beta/repository.json").isFile());
        fails("The folder Crew is not empty.", () -> actions.removeFolder(renamed));
        actions.removeRepositories(List.of(new File(renamed, "Beta")));
        actions.removeFolder(renamed);
        assertFalse(renamed.exists());
    }

    @Test
    public void workspacesAreAddedRenamedAndRemovedButTheLast() throws Exception {
        File sales = actions.createRepository(root, "Sales");
        actions.addWorkspace(sales, "Drafts");
        // Index 0 is the first workspace, Main; renaming it to the name Drafts already holds is
        // refused.
        fails("Drafts is taken.", () -> actions.renameWorkspace(sales, 0, "Drafts"));
        actions.renameWorkspace(sales, 0, "Live");
        // Index 1 is Drafts, which leaves Live as the only workspace.
        actions.removeWorkspace(sales, 1);
        List<String> titles = new ArrayList<>();
        Repository.readLocal(sales).getWorkspaces().forEach(w -> titles.add(w.getTitle()));
        assertEquals(List.of("Live"), titles);
        fails("A repository keeps at least one workspace.", () -> actions.removeWorkspace(sales, 0));
    }

    @Test
    public void backupRestoresWhatItHeld() throws Exception {
        File demo = actions.restoreDemo(root);
        // restoreDemo refuses when a Demo folder already exists, and restore below does the same
        // while the backed-up repositories are still there.
        fails("Demo is taken.", () -> actions.restoreDemo(root));
        File sales = actions.createRepository(root, "Sales");
        byte[] demoContent = Files.readAllBytes(new File(demo, "repository.json").toPath());
        File zip = new File(program.home, "backup.zip");
        actions.backup(List.of(demo, sales), zip);
        fails("Demo is taken.", () -> actions.restore(zip, root));

        actions.removeRepositories(List.of(demo, sales));
        // restore returns the folders it made in backup order, and the demo file comes back byte
        // for byte.
        assertEquals(List.of(demo, sales), actions.restore(zip, root));
        assertArrayEquals(demoContent, Files.readAllBytes(new File(demo, "repository.json").toPath()));
        assertEquals("Sales", Repository.readLocal(sales).getTitle());
    }

    @Test
    public void pluginStartedLaterAddsItsHelpItems() throws Exception {
        program.installPlugin("help-plugin", HelpPlugin.class, "org.osgi.framework,javax.swing,se.pelrabex.extensions.ui");
        // The jar is installed into the running framework through its context and started by hand.
        Bundle plugin = ExtensionFramework.getContext()
                .installBundle(new File(program.getExtensions(), "help-plugin.jar").toURI().toString());
        plugin.start();
        // An empty task run with invokeAndWait returns only after every event queued before it, so
        // menu changes queued while the plug-in started are applied before the check.
        EventQueue.invokeAndWait(() -> {
        });
        // Menu index 3 is Help, as the next test lists.
        assertTrue(menuItems(3).contains("Plug-in help"));
        plugin.stop();
        EventQueue.invokeAndWait(() -> {
        });
        assertFalse(menuItems(3).contains("Plug-in help"));
    }

    /**
     * Reads the texts of one menu bar menu; JMenu gives null for a separator, which is written as
     * a dash.
     */
    private static List<String> menuItems(int index) {
        JMenu menu = manager.getJMenuBar().getMenu(index);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            items.add(menu.getItem(i) == null ? "-" : menu.getItem(i).getText());
        }
        return items;
    }

    @Test
    public void helpMenuShowsTheProgramsDocuments() throws Exception {
        assertEquals(Arrays.asList("User guide", "Keyboard shortcuts", "Support information", "System requirements",
                "-", "Licence", "About"), menuItems(3));
        // Every help document's action has to be enabled.
        for (AppDocuments.AppDocType document : AppDocuments.AppDocType.values()) {
            assertTrue(document.getAction().isEnabled());
        }
    }

    /**
     * Collects every descendant component depth first, each parent before its children, so a label
     * is followed by the components placed after it.
     */
    private static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component component : container.getComponents()) {
            all.add(component);
            if (component instanceof Container) {
                all.addAll(components((Container) component));
            }
        }
        return all;
    }

    /**
     * Joins the text of labels, text areas and tables, one per line; table cells are separated by
     * bars and a row ends after column 2, so three columns are expected, as in File|New
     * repository...|Ctrl+N.
     */
    private static String text(Container container) {
        StringBuilder text = new StringBuilder();
        for (Component component : components(container)) {
            if (component instanceof JLabel) {
                text.append(((JLabel) component).getText()).append('\n');
            } else if (component instanceof JTextArea) {
                text.append(((JTextArea) component).getText()).append('\n');
            } else if (component instanceof JTable) {
                TableModel table = ((JTable) component).getModel();
                for (int row = 0; row < table.getRowCount(); row++) {
                    for (int column = 0; column < table.getColumnCount(); column++) {
                        text.append(table.getValueAt(row, column)).append(column == 2 ? '\n' : '|');
                    }
                }
            }
        }
        return text.toString();
    }

    @Test
    public void dialogsShowTheProgramsState() throws Exception {
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        // The dialogs are only constructed, never shown; their text is read from their components.
        String support = text(new SupportDialog(manager, false, bundle));
        assertTrue(support, support.contains("Application folder: " + AppData.getFolder()));
        assertTrue(support, support.contains("Log file: " + new File(AppData.getFolder(), "2conciliate.log")));
        assertTrue(text(new LicenseInfoDialog(manager, false)).contains("demo licence"));
        assertTrue(text(new AboutDialog(manager, false)).contains("Version " + Application.getVersion()));
        String shortcuts = text(new ShortcutsDialog(manager, false));
        assertTrue(shortcuts, shortcuts.contains("File|New repository...|Ctrl+N\n"));
        assertTrue(shortcuts, shortcuts.contains("Edit|Rename repository...|F2\n"));
    }

    @Test
    public void savedSettingsAreApplied() throws Exception {
        File other = new File(program.home, "other");
        // other lies outside the repositories folder, so the emptying before each test does not
        // clear it.
        actions.createRepository(other, "Elsewhere");
        // An empty path is expected to leave the tree empty.
        saveRepositoriesFolder("");
        assertEquals(List.of(), shown());
        saveRepositoriesFolder(other.getPath());
        // Saving from the dialog is expected to store the path under repositoriesPath.
        assertEquals(other.getPath(), AppData.loadSettings().getProperty("repositoriesPath"));
        assertEquals(List.of("Elsewhere"), shown());
        set("repositoriesPath", root.getPath());
    }

    /**
     * Types into the text field that follows the Repositories folder label in component order and
     * clicks Save, as a user would; if the label is not found nothing is typed.
     */
    private static void saveRepositoriesFolder(String path) {
        ApplicationSettingsDialog dialog = new ApplicationSettingsDialog(manager, false);
        List<Component> components = components(dialog.getContentPane());
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i) instanceof JLabel && ((JLabel) components.get(i)).getText().equals("Repositories folder")) {
                ((JTextField) components.get(i + 1)).setText(path);
            }
        }
        for (Component component : components) {
            if (component instanceof JButton && ((JButton) component).getText().equals("Save")) {
                ((JButton) component).doClick();
            }
        }
        dialog.dispose();
    }

    @Test
    public void f2RenamesTheSelectedRepository() throws Exception {
        actions.createRepository(root, "Sales");
        // Showing, refreshing and selecting run on the event thread, so the tree has its first row
        // selected before the key arrives.
        EventQueue.invokeAndWait(() -> {
            manager.setVisible(true);
            manager.refresh();
            manager.tree.setSelectionRow(0);
        });
        // invokeLater, so the test thread goes on to look for the rename dialog instead of waiting
        // for the key to be handled.
        EventQueue.invokeLater(() -> manager.tree.dispatchEvent(new KeyEvent(manager.tree, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
        JDialog dialog = null;
        // Polls every 100 ms, at most 50 times, for a showing JDialog; if several are showing, the
        // last one in Window.getWindows is taken.
        for (int tries = 0; dialog == null && tries < 50; tries++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                dialog = window instanceof JDialog && window.isShowing() ? (JDialog) window : dialog;
            }
        }
        // The first text field holds the name and starts with the selected repository's.
        JTextField name = (JTextField) components(dialog).stream().filter(JTextField.class::isInstance).findFirst().get();
        assertEquals("Sales", name.getText());
        JButton ok = dialog.getRootPane().getDefaultButton();
        // Typing and clicking the default button happen on the event thread.
        EventQueue.invokeAndWait(() -> {
            name.setText("Marketing");
            ok.doClick();
        });
        // Drains the events the click queued before the tree is read.
        EventQueue.invokeAndWait(() -> {
        });
        assertEquals(List.of("Marketing"), shown());
    }
}
