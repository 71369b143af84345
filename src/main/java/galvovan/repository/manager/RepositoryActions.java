/*
 * Turns each repository-manager command into a Swing action that asks the user for input, works on
 * the folders of the repositories folder on disk, and then has the manager re-read that folder.
 * Every step that can fail throws an IOException whose message is already the text to show, and
 * the action catches it and shows it in a dialog. The window's selection is read through the
 * manager, and checkName enforces the same naming rules for new, renamed and restored folders. The
 * package-level methods do the file work without dialogs and return the files they made; the
 * workspace methods read a repository's content, change it and save it back, and showWorkspaces
 * ties them to buttons that reload the list after each change.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.store.Repository;
import se.pelrabex.mt.store.Workspace;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * What the repository manager does to the local repositories. A mistake is
 * answered with a message.
 */
public class RepositoryActions {

    public enum ActionID {
        OPEN_REPOSITORY, NEW_REPOSITORY, NEW_FOLDER, RENAME_REPOSITORY, REMOVE_REPOSITORIES, RENAME_FOLDER,
        REMOVE_FOLDER, WORKSPACES, BACKUP_REPOSITORIES, RESTORE_REPOSITORIES, RESTORE_DEMO_REPOSITORY
    }

    /**
     * Name of the folder the demo repository is restored into; checkName refuses it once a file or
     * folder of that name exists.
     */
    static final String DEMO = "Demo";

    /**
     * Like Runnable but allowed to throw IOException, so that the action and the buttons can catch
     * every failure in one place.
     */
    private interface Task {
        void run() throws IOException;
    }

    private final RepositoryManager manager;
    private final ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
    /**
     * One action per ActionID, filled by the constructor, so getAction returns null for no id once
     * construction is done.
     */
    private final Map<ActionID, Action> actions = new EnumMap<>(ActionID.class);

    public RepositoryActions(RepositoryManager manager) {
        this.manager = manager;
        // getSelectedRepositories throws when nothing is selected, so get(0) always finds an
        // element; with several selected, only the first is opened.
        add(ActionID.OPEN_REPOSITORY, KeyEvent.VK_O, () -> openRepository(getSelectedRepositories().get(0)));
        add(ActionID.NEW_REPOSITORY, KeyEvent.VK_N, () -> {
            // ask returns null when the user cancels, and the lambdas then do nothing more; the
            // manager still refreshes afterwards.
            String name = ask("RepositoryActions.name", "");
            if (name != null) {
                createRepository(manager.getSelectedFolder(), name);
            }
        });
        add(ActionID.NEW_FOLDER, 0, () -> {
            String name = ask("RepositoryActions.name", "");
            if (name != null) {
                createFolder(manager.getSelectedFolder(), name);
            }
        });
        add(ActionID.RENAME_REPOSITORY, KeyEvent.VK_F2, () -> {
            File repository = getSelectedRepositories().get(0);
            String name = ask("RepositoryActions.name", repository.getName());
            if (name != null) {
                renameRepository(repository, name);
            }
        });
        add(ActionID.REMOVE_REPOSITORIES, KeyEvent.VK_DELETE, () -> {
            List<File> repositories = getSelectedRepositories();
            if (confirm("RepositoryActions.confirmRemove", repositories.stream().map(File::getName)
                    .collect(Collectors.joining(", ")))) {
                removeRepositories(repositories);
            }
        });
        add(ActionID.RENAME_FOLDER, 0, () -> {
            File folder = getSelectedFolder();
            String name = ask("RepositoryActions.name", folder.getName());
            if (name != null) {
                renameFolder(folder, name);
            }
        });
        add(ActionID.REMOVE_FOLDER, 0, () -> {
            File folder = getSelectedFolder();
            if (confirm("RepositoryActions.confirmRemove", folder.getName())) {
                removeFolder(folder);
            }
        });
        add(ActionID.WORKSPACES, 0, () -> showWorkspaces(getSelectedRepositories().get(0)));
        add(ActionID.BACKUP_REPOSITORIES, 0, () -> {
            List<File> repositories = getSelectedRepositories();
            File zip = chooseZip(true);
            if (zip != null) {
                // A name without the .zip ending gets it appended, so choosing "backup" writes
                // "backup.zip"; the test is case-sensitive.
                backup(repositories, zip.getName().endsWith(".zip") ? zip : new File(zip.getPath() + ".zip"));
            }
        });
        add(ActionID.RESTORE_REPOSITORIES, 0, () -> {
            File zip = chooseZip(false);
            if (zip != null) {
                restore(zip, manager.getSelectedFolder());
            }
        });
        add(ActionID.RESTORE_DEMO_REPOSITORY, 0, () -> restoreDemo(manager.getSelectedFolder()));
    }

    public Action getAction(ActionID id) {
        return actions.get(id);
    }

    /**
     * Adds the action; it runs the task, refreshes the window and shows the
     * message of what failed.
     */
    private Action add(ActionID id, int key, Task task) {
        // The action's name is the bundle text under "RepositoryActions." plus the id, for example
        // "RepositoryActions.OPEN_REPOSITORY", and that name is also the title of the warning
        // dialog.
        Action action = new AbstractAction(bundle.getString("RepositoryActions." + id)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    task.run();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(manager, ex.getMessage(), (String) getValue(NAME),
                            JOptionPane.WARNING_MESSAGE);
                }
                // Runs after success, failure and cancel alike, so the tree always shows the disk
                // as it is after the attempt, also after a partial change.
                manager.refresh();
            }
        };
        // A key of 0 means no shortcut; F2 and Delete work on their own, every other key with
        // Ctrl, so VK_O gives Ctrl+O and VK_N gives Ctrl+N.
        if (key != 0) {
            action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key,
                    key == KeyEvent.VK_F2 || key == KeyEvent.VK_DELETE ? 0 : InputEvent.CTRL_DOWN_MASK));
        }
        actions.put(id, action);
        return action;
    }

    private String ask(String key, String value) {
        // With no list of choices the dialog shows a text field filled with value; the result is
        // null on cancel.
        return (String) JOptionPane.showInputDialog(manager, bundle.getString(key), null,
                JOptionPane.QUESTION_MESSAGE, null, null, value);
    }

    private boolean confirm(String key, Object argument) {
        return JOptionPane.showConfirmDialog(manager, message(key, argument), null,
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    private File chooseZip(boolean save) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Zip (*.zip)", "zip"));
        int answer = save ? chooser.showSaveDialog(manager) : chooser.showOpenDialog(manager);
        return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    private String message(String key, Object... arguments) {
        return MessageFormat.format(bundle.getString(key), arguments);
    }

    /**
     * Turns an empty selection into an IOException carrying the "select a repository" text, so
     * callers can rely on at least one element.
     */
    private List<File> getSelectedRepositories() throws IOException {
        List<File> repositories = manager.getSelectedRepositories();
        if (repositories.isEmpty()) {
            throw new IOException(bundle.getString("RepositoryActions.selectRepository"));
        }
        return repositories;
    }

    private File getSelectedFolder() throws IOException {
        File folder = manager.getSelectedFolder();
        // The repositories folder itself counts as no folder, so it can never be renamed or
        // removed through these actions.
        if (folder.equals(manager.getRepositoriesFolder())) {
            throw new IOException(bundle.getString("RepositoryActions.selectFolder"));
        }
        return folder;
    }

    /**
     * @return the file of that name in the folder
     * @throws IOException if the name is empty, not a file name, or taken
     */
    private File checkName(File folder, String name) throws IOException {
        // The name is trimmed before every test and the file uses the trimmed form, so " Sales "
        // gives the folder Sales.
        name = name.trim();
        if (name.isEmpty()) {
            throw new IOException(bundle.getString("RepositoryActions.emptyName"));
        }
        // A name with any of \ / : * ? " < > | anywhere, or one starting with a dot, is refused:
        // "a/b" and ".hidden" both fail, while "a.b" passes.
        if (name.matches(".*[\\\\/:*?\"<>|].*") || name.startsWith(".")) {
            throw new IOException(message("RepositoryActions.badName", name));
        }
        File file = new File(folder, name);
        // Only checks, never creates: the caller makes the folder, and an existing file or folder
        // of that name, of any kind, is refused.
        if (file.exists()) {
            throw new IOException(message("RepositoryActions.nameTaken", name));
        }
        return file;
    }

    /**
     * Opens the repository in the shell; the manager hides until the shell
     * is closed.
     */
    ShellImpl openRepository(File repository) throws IOException {
        // The connection's version is checked before it is opened, so a repository of another
        // version is never opened and the manager stays visible.
        MTRepositoryConnection connection = ExtensionFramework.getService(MTConnectionFactory.class)
                .connectToLocalRepository(null, repository);
        if (!connection.isCurrentVersion()) {
            throw new IOException(message("RepositoryActions.otherVersion", repository.getName()));
        }
        connection.open();
        manager.setVisible(false);
        // The callback makes the manager visible again; the caller in the action drops the
        // returned shell.
        return new ShellImpl(connection, () -> manager.setVisible(true));
    }

    File createRepository(File folder, String name) throws IOException {
        // The folder is created before the repository content is written into it; the trimmed name
        // becomes the title and the user.name system property is passed with it.
        File repository = checkName(folder, name);
        Files.createDirectories(repository.toPath());
        Repository.createLocal(repository, repository.getName(), System.getProperty("user.name"));
        return repository;
    }

    File createFolder(File folder, String name) throws IOException {
        File created = checkName(folder, name);
        Files.createDirectories(created.toPath());
        return created;
    }

    /**
     * Renames the folder of the repository and its title.
     */
    File renameRepository(File repository, String name) throws IOException {
        // The folder is moved first, then the content is read from its new place and given the new
        // folder name as title; if reading or saving fails, the folder keeps its new name and the
        // old title.
        File renamed = renameFolder(repository, name);
        Repository content = Repository.readLocal(renamed);
        content.setTitle(renamed.getName());
        content.save();
        return renamed;
    }

    File renameFolder(File folder, String name) throws IOException {
        // The new name is checked in the parent folder, so a folder is renamed in place and never
        // moved elsewhere.
        File renamed = checkName(folder.getParentFile(), name);
        Files.move(folder.toPath(), renamed.toPath());
        return renamed;
    }

    /**
     * Deletes in list order and stops at the first failure; repositories already deleted stay
     * deleted.
     */
    void removeRepositories(List<File> repositories) throws IOException {
        for (File repository : repositories) {
            delete(repository.toPath());
        }
    }

    /**
     * Removes a folder that holds nothing.
     */
    void removeFolder(File folder) throws IOException {
        // A folder with any entry, even a hidden file, is refused with the folderNotEmpty message.
        if (folder.list().length > 0) {
            throw new IOException(message("RepositoryActions.folderNotEmpty", folder.getName()));
        }
        Files.delete(folder.toPath());
    }

    /**
     * Deletes a path and everything below it, deepest entries first.
     */
    private static void delete(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            // Every path is collected before the first delete; reverse order puts a child before
            // its parent, since "a/b" sorts after "a", so for a, a/b, a/b/c the deletes run c, b,
            // a and each folder is empty when deleted.
            for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    /**
     * Writes the repositories to a zip file, each under its name.
     */
    void backup(List<File> repositories, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (File repository : repositories) {
                try (Stream<Path> paths = Files.walk(repository.toPath())) {
                    // Only regular files are stored, so empty folders inside a repository are not
                    // in the backup.
                    for (Path file : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        // The entry name is the repository folder's name, then the file's path
                        // relative to it with forward slashes, so file sub\x.json of repository
                        // Sales gives "Sales/sub/x.json" on Windows.
                        out.putNextEntry(new ZipEntry(repository.getName() + "/"
                                + repository.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                        Files.copy(file, out);
                    }
                }
            }
        }
    }

    /**
     * Writes the repositories of a backup into the folder; none may be there
     * already.
     *
     * @return the repositories restored
     */
    List<File> restore(File zip, File folder) throws IOException {
        // Two passes: the first reads only entry names and checks each top-level name once, so
        // nothing is written when any name is bad or already taken in the folder.
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // The top-level name is the part before the first slash, so "Sales/sub/x.json"
                // gives Sales.
                String name = entry.getName().split("/")[0];
                if (!names.contains(name)) {
                    checkName(folder, name);
                    names.add(name);
                }
            }
        }
        // A zip with no entries is reported as not being a backup.
        if (names.isEmpty()) {
            throw new IOException(message("RepositoryActions.notBackup", zip.getName()));
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Each entry is resolved against the folder and normalized; entries that end up
                // outside the folder, and directory entries, are skipped, and parent folders are
                // made as needed.
                Path target = folder.toPath().resolve(entry.getName()).normalize();
                if (target.startsWith(folder.toPath()) && !entry.isDirectory()) {
                    Files.createDirectories(target.getParent());
                    // Copies the current entry's bytes up to its end; without copy options this
                    // fails if the target file already exists.
                    Files.copy(in, target);
                }
            }
        }
        return names.stream().map(name -> new File(folder, name)).collect(Collectors.toList());
    }

    File restoreDemo(File folder) throws IOException {
        // The demo folder is named Demo and must not exist yet; the packaged repository file is
        // copied in as Repository.FILE_NAME, which is also the file isRepository looks for, so the
        // new folder lists as a repository.
        File demo = checkName(folder, DEMO);
        Files.createDirectories(demo.toPath());
        try (InputStream in = RepositoryActions.class.getResourceAsStream("/repositories/Demo/repository.json")) {
            Files.copy(in, new File(demo, Repository.FILE_NAME).toPath());
        }
        return demo;
    }

    /**
     * Each workspace method reads the content fresh from disk, changes it and saves it, so nothing
     * is held between calls.
     */
    void addWorkspace(File repository, String title) throws IOException {
        Repository content = Repository.readLocal(repository);
        content.addWorkspace(checkTitle(content, title));
        content.save();
    }

    void renameWorkspace(File repository, int index, String title) throws IOException {
        Repository content = Repository.readLocal(repository);
        // The index is the row in the dialog's list, which is filled in getWorkspaces order so
        // that the two match.
        content.getWorkspaces().get(index).setTitle(checkTitle(content, title));
        content.save();
    }

    /**
     * Removes a workspace; the last one stays.
     */
    void removeWorkspace(File repository, int index) throws IOException {
        Repository content = Repository.readLocal(repository);
        // Checked before the index is used, so with a single workspace the lastWorkspace message
        // is shown whatever row is selected.
        if (content.getWorkspaces().size() == 1) {
            throw new IOException(bundle.getString("RepositoryActions.lastWorkspace"));
        }
        content.removeWorkspace(content.getWorkspaces().get(index));
        content.save();
    }

    /**
     * Trims the title and refuses an empty one or one equal, case-sensitively, to any workspace
     * title, including the one being renamed, so renaming to the same title is refused as taken.
     */
    private String checkTitle(Repository content, String title) throws IOException {
        title = title.trim();
        if (title.isEmpty()) {
            throw new IOException(bundle.getString("RepositoryActions.emptyName"));
        }
        for (Workspace workspace : content.getWorkspaces()) {
            if (workspace.getTitle().equals(title)) {
                throw new IOException(message("RepositoryActions.nameTaken", title));
            }
        }
        return title;
    }

    /**
     * Shows the workspaces of the repository, to add, rename and remove.
     */
    private void showWorkspaces(File repository) throws IOException {
        DefaultListModel<String> titles = new DefaultListModel<>();
        JList<String> list = new JList<>(titles);
        // Reloads the titles from disk; run once before the dialog shows and again after each
        // successful button task.
        Task fill = () -> {
            titles.clear();
            Repository.readLocal(repository).getWorkspaces().forEach(w -> titles.addElement(w.getTitle()));
        };
        fill.run();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(list));
        // The dialog title is the WORKSPACES action's name, a colon and the repository folder's
        // name, for example "Workspaces: Sales" if that is the action's text.
        UIDialog dialog = new UIDialog(manager, true, getAction(ActionID.WORKSPACES).getValue(Action.NAME) + ": "
                + repository.getName(), panel,
                button("RepositoryActions.add", fill, () -> {
                    String title = ask("RepositoryActions.name", "");
                    if (title != null) {
                        addWorkspace(repository, title);
                    }
                }),
                button("RepositoryActions.rename", fill, () -> {
                    // With no row selected, rename and remove do nothing and the list reloads
                    // unchanged.
                    if (list.getSelectedIndex() >= 0) {
                        String title = ask("RepositoryActions.name", list.getSelectedValue());
                        if (title != null) {
                            renameWorkspace(repository, list.getSelectedIndex(), title);
                        }
                    }
                }),
                button("RepositoryActions.remove", fill, () -> {
                    if (list.getSelectedIndex() >= 0 && confirm("RepositoryActions.confirmRemove", list.getSelectedValue())) {
                        removeWorkspace(repository, list.getSelectedIndex());
                    }
                }));
        dialog.setLocationRelativeTo(manager);
        dialog.setVisible(true);
    }

    /**
     * Makes a dialog button that runs its task and then fill; on failure fill is skipped and the
     * message is shown over the button with its text as title.
     */
    private JButton button(String key, Task fill, Task task) {
        JButton button = new JButton(bundle.getString(key));
        button.addActionListener(e -> {
            try {
                task.run();
                fill.run();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(button, ex.getMessage(), button.getText(), JOptionPane.WARNING_MESSAGE);
            }
        });
        return button;
    }
}
