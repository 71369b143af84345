/*
 * Builds the repository manager window's menu bar with File, Edit, Tools and Help menus. The items
 * come from actions supplied by RepositoryActions, plus actions created here that open dialogs,
 * exit the application or launch an admin tool. Which items appear depends on
 * ApplicationProfileDudemeister feature flags and on the operating system. The constructor
 * registers with an OSGi service binder, which delivers HelpActionProvider services to
 * setHelpActionProviders. Those services are applied on the Swing event thread, and the help menu
 * is rebuilt to include their items once createMenu has created it. getAboutAction returns null
 * until createMenu has run, because the about action is only made when the help menu is populated.
 */
package galvovan.repository.manager;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.about.LicenseInfoDialog;
import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.settings.ApplicationSettingsDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepositoryMenu {
	
    private final ResourceBundle langBundle;
    private final RepositoryManager manager;
    private final RepositoryActions actions;
    /**
     * Starts as an empty list so populateHelpMenu can iterate before any provider binding arrives;
     * setHelpProviders replaces it as a whole rather than adding to it.
     */
    private Collection<HelpActionProvider> helpActionProviders = new ArrayList<>();
    /**
     * Stays null until createMenu runs; setHelpProviders checks for null so it skips rebuilding a
     * menu that does not exist yet.
     */
    private JMenu helpMenu;
    /**
     * Reassigned on every populateHelpMenu call, so the returned action is always the one placed
     * in the current help menu.
     */
    private Action aboutAction;
	
    public RepositoryMenu(RepositoryManager manager, RepositoryActions actions) {
        this.langBundle = Babel.getInstance().getLanguageBundle();
        this.manager = manager;
        this.actions = actions;
        // The binder is given the callback method as a string, so renaming setHelpActionProviders
        // would silently stop provider updates from reaching this menu.
        OsgiServiceBinder serviceBinder = new OsgiServiceBinder(ExtensionFramework.getContext());
        serviceBinder.bind(this, "setHelpActionProviders", 
                ServiceFilter.forInterface(HelpActionProvider.class.getName()) );	
        
    }

    /**
     * Each call builds a new bar and reassigns helpMenu, so later provider updates only rebuild
     * the help menu of the most recently created bar.
     */
    public JMenuBar createMenu() {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.file"));
        fileMenu.add(actions.getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
        fileMenu.addSeparator();
        fileMenu.add(actions.getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
        // The New Folder item appears only when the folder view is enabled; the matching Rename
        // and Remove Folder items in the Edit menu are guarded by the same flag.
        if (ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
            fileMenu.add(actions.getAction(RepositoryActions.ActionID.NEW_FOLDER));
        }
        fileMenu.addSeparator();
        fileMenu.add(createExitAction());
        menuBar.add(fileMenu);

        JMenu editMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.edit"));
        editMenu.add(actions.getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
        editMenu.add(actions.getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES)); 
        editMenu.addSeparator();
        if (ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
            editMenu.add(actions.getAction(RepositoryActions.ActionID.RENAME_FOLDER));
            editMenu.add(actions.getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
            editMenu.addSeparator();
        }
        editMenu.add(actions.getAction(RepositoryActions.ActionID.WORKSPACES));
        menuBar.add(editMenu);
        
        JMenu toolsMenu = new JMenu(langBundle.getString("Tools"));
        // Records whether any local-repository tool was added, so the separator before Settings
        // appears only after such a group. With only backup enabled the menu reads: Backup,
        // separator, Admin tool, separator, Settings. With none enabled it reads: separator, Admin
        // tool, Settings.
        boolean added = false;
        if (ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled()) {
            if (ApplicationProfileDudemeister.instance().isLocalRepositoryBackupEnabled()) {
                added = true;
                toolsMenu.add(actions.getAction(RepositoryActions.ActionID.BACKUP_REPOSITORIES));
            }
            if (ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreEnabled()) {
                added = true;
                toolsMenu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_REPOSITORIES));
            }
            if (ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreDemoEnabled()) {
                added = true;
                toolsMenu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY));
            }
        }
        
        Action adminToolAction = createAdminToolAction();
        toolsMenu.addSeparator();
        toolsMenu.add(adminToolAction);
        // On Windows the item is always enabled, and whether java and the jar exist is checked
        // only when it is clicked. On macOS it is enabled only if the admintool.app bundle
        // directory exists. On any other system it is disabled.
        if(Application.WINDOWS) {
            adminToolAction.setEnabled(true);
        } else if(Application.MAC_OS_X) {
            // The bundle path is resolved from the parent of the working directory, which is the
            // same path the action later passes to open.
            adminToolAction.setEnabled(new File(new File(System.getProperty("user.dir")).getParentFile(), "/PlugIns/admintool.app").isDirectory());
        } else {
            adminToolAction.setEnabled(false);
        }
        
        if (added) {
            toolsMenu.addSeparator();
        }
        toolsMenu.add(createSettingsAction());
        menuBar.add(toolsMenu);
        
        helpMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.help"));
        populateHelpMenu();
        menuBar.add(helpMenu);
        
        return menuBar;
    }
    
    public void dispose() {
        
    }
    
    public Action getAboutAction() {
    	return aboutAction;
    }

    /**
     * May be called from outside the event thread, so the update is run directly only when already
     * on the event thread and otherwise queued with invokeLater. This keeps every change to
     * helpMenu on the event thread.
     */
    public void setHelpActionProviders(final HelpActionProvider[] services) {
        Runnable task = new Runnable() {
            public void run() {
                setHelpProviders(Arrays.asList(services));
            }
        };
        if(SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
    
    /**
     * The settings dialog is modal and centred on the manager window.
     */
    private Action createSettingsAction() {
        Action ret = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ApplicationSettingsDialog dialog = new ApplicationSettingsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Settings"));
        ret.putValue(Action.NAME, langBundle.getString("Settings..."));
        ret.putValue(Action.SMALL_ICON, createIcon("wrench.png"));
        return ret;
    }
    
    private Action createAdminToolAction() {
        Action ret = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	try {
                    if(Application.WINDOWS){
                        Path javaExe = Paths.get(System.getProperty("java.home"), "bin/java.exe");
                        // If the java executable under java.home is missing, the failure is logged
                        // and the click does nothing.
                        if (!Files.exists(javaExe)) {
                            Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool, java not found: " + javaExe);
                            return;
                        }
                        
                        Path userDir = Paths.get(System.getProperty("user.dir"));
                        Path adminTool = userDir.resolve("MTAdministrator.jar");
                        if (!Files.exists(adminTool)) {
                            Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool, jar file not found in dir: " + userDir);
                            return;
                        }
                        
                        // The jar is given by file name only; it resolves because the process's
                        // working directory is set to userDir below.
                        String cmd = "\"" + javaExe + "\" -jar \"" + adminTool.getFileName() + "\"";
                        Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Starting admin tool: " + cmd);
                        ProcessBuilder pb = new ProcessBuilder(cmd)
                                .directory(userDir.toFile())
                                .inheritIO();
                        // The process is started without waiting for it; an IOException from start
                        // is caught and logged below.
                        pb.start();
                    }
                    else if(Application.MAC_OS_X){
                        // On macOS the system open command launches the app bundle. On other
                        // systems nothing runs, which matches the action being disabled there.
                        ProcessBuilder openBuilder = new ProcessBuilder(new String[]{"open", new File(new File(System.getProperty("user.dir")).getParentFile(), "/PlugIns/admintool.app").getAbsolutePath()});
                        openBuilder.start();
                    }
                } catch (IOException ex) {
                    // Launch failures are only logged; the user sees no message.
                    Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool", ex);
                }
            }
        };
        ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("AdminTool"));
        ret.putValue(Action.NAME, langBundle.getString("AdminTool..."));
        ret.putValue(Action.SMALL_ICON, new HiDpiIcon(getClass().getResource("/icons/24x24/admin-tool.png")));
        return ret;
    }
    
    private Action createSupportInformationAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The support dialog is non-modal. It is packed before positioning so that its
                // size is known when it is centred on the manager.
                SupportDialog support = new SupportDialog(manager, false, langBundle);
                support.pack();
                support.setLocationRelativeTo(manager);
                support.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("repository.manager.help.menu.support"));
        action.putValue(Action.SMALL_ICON, createIcon("user_message.png"));
        return action;
    }
    
    private Action createAboutDialogAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AboutDialog dialog = new AboutDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.about"));
        action.putValue(Action.SMALL_ICON, createIcon("about.png"));
        return action;
    }
    
    private Action createLicenseAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LicenseInfoDialog dialog = new LicenseInfoDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.licenseKey"));
        action.putValue(Action.SMALL_ICON, createIcon("key2.png"));
        return action;
    }
    
    private Action createShortcutsAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ShortcutsDialog dialog = new ShortcutsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("ShortcutsDialog.title"));
        action.putValue(Action.SMALL_ICON, createIcon("keyboard_key_a.png"));
        return action;
    }
    
    private Action createExitAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Exiting is left entirely to the manager.
                manager.exit();
            }
        };
        String title = langBundle.getString("galvovan.repository.viewer.menu.exit");
        action.putValue(Action.NAME, title);
        action.putValue(Action.SHORT_DESCRIPTION, title);
        action.putValue(Action.SMALL_ICON, createIcon("door_exit.png"));
        return action;
    }

    /**
     * Icons are loaded through an icon: URL with a t24 prefix. If the URL is rejected, for example
     * because no handler is registered for that scheme, null is returned and the action has no
     * icon.
     */
    private Icon createIcon(String name) {
        try {
            return new HiDpiIcon(new URL("icon:t24/" + name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }
    
    /**
     * Only swaps the list when the menu does not exist yet; createMenu will then use the new list
     * when it first populates the menu.
     */
    private void setHelpProviders(Collection<HelpActionProvider> services) {
        helpActionProviders = services;
        if(helpMenu != null) {
            populateHelpMenu();
        }
    }
    /**
     * Clears and refills the whole menu, so repeated provider updates never duplicate items. The
     * fixed items come first, then provider items in provider order, and last the license and
     * about items.
     */
    private void populateHelpMenu() {
        helpMenu.removeAll();
        helpMenu.add(AppDocuments.AppDocType.USER_GUIDE.getAction());
        helpMenu.add(createShortcutsAction());
        helpMenu.add(createSupportInformationAction());
        helpMenu.add(AppDocuments.AppDocType.SYSTEM_REQUIREMENTS.getAction());
        helpMenu.addSeparator();
        List<JMenuItem> otherItems = new ArrayList<>();
        for (HelpActionProvider provider : helpActionProviders) {
        	otherItems.addAll(provider.getHelpItems());
        }
        
        // The separator after provider items is added only when there are some, so two separators
        // never sit next to each other.
        if (otherItems.isEmpty() == false) {
            for(JMenuItem item : otherItems) {
                helpMenu.add(item);
            }
            helpMenu.addSeparator();
        }
        
        helpMenu.add(createLicenseAction());
        // A new about action is created and stored on every rebuild.
        helpMenu.add(aboutAction = createAboutDialogAction());
    }

}
