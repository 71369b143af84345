/*
 * Shows the repositories folder as a tree, lets the actions work on the selection, and exits the
 * program when the window closes. refresh rebuilds the whole model from disk; a folder holding the
 * repository file is a repository leaf, and other folders become nodes only in folder view, else
 * their repositories are lifted into the parent. The selection getters turn tree paths back into
 * files for RepositoryActions, and settingsChanged re-reads the profile before rebuilding menu and
 * tree, since both depend on it.
 */
package galvovan.repository.manager;

import galvovan.AppData;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.mt.store.Repository;

/**
 * The window listing the local repositories: in their folders when the
 * profile's folder view is on, else all in one list.
 */
public class RepositoryManager extends JFrame {

    /**
     * Package-visible so other classes of the package can reach the tree directly.
     */
    final JTree tree = new JTree();
    private final RepositoryActions actions;
    private final RepositoryMenu menu;

    public RepositoryManager() {
        super(Babel.getInstance().getLanguageBundle().getString("RepositoryManager.title"));
        // The actions are made before the menu, since the menu is built from them.
        actions = new RepositoryActions(this);
        menu = new RepositoryMenu(this, actions);
        setJMenuBar(menu.createMenu());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // F2 renames the repository through the menu, not the node in the tree
        tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "none");
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens the first selected repository only when a repository is
                // selected; the null event is passed on to the action, whose code does not use it.
                if (e.getClickCount() == 2 && !getSelectedRepositories().isEmpty()) {
                    actions.getAction(RepositoryActions.ActionID.OPEN_REPOSITORY).actionPerformed(null);
                }
            }
        });
        add(new JScrollPane(tree));
        // Closing is routed to exit, which also stops the extension framework and ends the
        // process.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        setSize(480, 420);
        setLocationRelativeTo(null);
        refresh();
    }

    /**
     * @return the folder the settings name, or the default one if they name
     *         none
     */
    public File getRepositoriesFolder() {
        String path = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
        // A null profile path falls back to the repositoriesPath default setting.
        return new File(path == null ? AppData.getDefaultSettings().getProperty("repositoriesPath") : path);
    }

    /**
     * Reads the repositories folder anew.
     */
    public void refresh() {
        File root = getRepositoriesFolder();
        // Makes the folder if it is missing, so the listing below finds a folder even on first
        // use.
        root.mkdirs();
        DefaultMutableTreeNode rootNode = node(root, true);
        addChildren(rootNode, root, ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled());
        // With asksAllowsChildren true, folder nodes show as folders even when empty and
        // repository nodes as leaves.
        DefaultTreeModel model = new DefaultTreeModel(rootNode, true);
        tree.setModel(model);
        // getRowCount grows as rows expand, so the loop also reaches rows that earlier expansions
        // revealed and the whole tree ends up open.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }

    private static void addChildren(DefaultMutableTreeNode parent, File folder, boolean folderView) {
        // Only subfolders are listed, sorted by path; listFiles gives null when the folder cannot
        // be read, and that folder then adds nothing.
        File[] children = folder.listFiles(File::isDirectory);
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            // Repository folders are leaves and never searched further; with folder view off,
            // root/A/Sales shows as Sales directly under the root.
            if (isRepository(child)) {
                parent.add(node(child, false));
            } else if (folderView) {
                DefaultMutableTreeNode node = node(child, true);
                parent.add(node);
                addChildren(node, child, true);
            } else {
                addChildren(parent, child, false);
            }
        }
    }

    private static DefaultMutableTreeNode node(File file, boolean folder) {
        return new DefaultMutableTreeNode(file, folder) {
            @Override
            public String toString() {
                // The tree shows this text, so nodes show the bare folder name and not the whole
                // path.
                return file.getName();
            }
        };
    }

    static boolean isRepository(File folder) {
        return new File(folder, Repository.FILE_NAME).isFile();
    }

    static File file(TreePath path) {
        return (File) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }

    public List<File> getSelectedRepositories() {
        List<File> selected = new ArrayList<>();
        // No selection gives an empty list; selected folders that are not repositories are left
        // out.
        for (TreePath path : tree.getSelectionPaths() == null ? new TreePath[0] : tree.getSelectionPaths()) {
            if (isRepository(file(path))) {
                selected.add(file(path));
            }
        }
        return selected;
    }

    /**
     * @return the selected folder, the folder of the selected repository, or
     *         the repositories folder
     */
    public File getSelectedFolder() {
        TreePath path = tree.getSelectionPath();
        if (path == null) {
            return getRepositoriesFolder();
        }
        // Uses the first selected path; for a repository node its parent folder is returned, so
        // new items go beside it.
        return isRepository(file(path)) ? file(path).getParentFile() : file(path);
    }

    /**
     * Reads the settings anew and shows what they ask for.
     */
    public void settingsChanged() {
        ApplicationProfileDudemeister.reload();
        setJMenuBar(menu.createMenu());
        refresh();
        revalidate();
    }

    /**
     * The order is menu, window, extension framework, then process end.
     */
    public void exit() {
        menu.dispose();
        dispose();
        ExtensionFramework.close();
        System.exit(0);
    }
}
