package se.pelrabex.mt.shell;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import se.pelrabex.mt.osgi.ShellImpl;

/**
 * The menus of the shell. A shared menu item is one item for the listeners of
 * all pages that add it; choosing it calls each of them.
 */
public class DefaultShellActions {

    public enum MenuID {
        FILE, VIEW, TOOLS
    }

    private final ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
    private final JMenuBar menuBar = new JMenuBar();
    private final Map<MenuID, JMenu> menus = new EnumMap<>(MenuID.class);
    private final Map<String, JMenuItem> sharedItems = new HashMap<>();
    private final Map<String, List<ActionListener>> sharedListeners = new HashMap<>();

    public DefaultShellActions(ShellImpl shell) {
        JMenu file = getMenu(MenuID.FILE);
        file.add(new AbstractAction(bundle.getString("DefaultShellActions.exportImage")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                shell.exportImage();
            }
        });
        file.addSeparator();
        file.add(new AbstractAction(bundle.getString("DefaultShellActions.close")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                shell.dispose();
            }
        });
    }

    public JMenuBar getMenuBar() {
        return menuBar;
    }

    /**
     * @return the menu, added to the menu bar when first asked for
     */
    public JMenu getMenu(MenuID id) {
        return menus.computeIfAbsent(id, key -> {
            JMenu menu = new JMenu(bundle.getString("DefaultShellActions." + key));
            menuBar.add(menu);
            menuBar.revalidate();
            return menu;
        });
    }

    /**
     * Adds the listener to the shared item of that id, made the first time.
     *
     * @param toggle true for an item that is checked or not
     * @return the action of the item
     */
    public Action addSharedMenuItem(String id, MenuID menuID, String text, Icon icon, ActionListener listener, boolean toggle) {
        JMenuItem item = sharedItems.computeIfAbsent(id, key -> {
            Action action = new AbstractAction(text, icon) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for (ActionListener l : new ArrayList<>(sharedListeners.get(id))) {
                        l.actionPerformed(e);
                    }
                }
            };
            JMenuItem made = toggle ? new JCheckBoxMenuItem(action) : new JMenuItem(action);
            getMenu(menuID).add(made);
            return made;
        });
        sharedListeners.computeIfAbsent(id, key -> new ArrayList<>()).add(listener);
        return item.getAction();
    }

    /**
     * Removes the listener; the item goes once it has none.
     */
    public void removeSharedMenuItem(String id, ActionListener listener) {
        List<ActionListener> listeners = sharedListeners.get(id);
        if (listeners != null && listeners.remove(listener) && listeners.isEmpty()) {
            JMenuItem item = sharedItems.remove(id);
            sharedListeners.remove(id);
            for (JMenu menu : menus.values()) {
                menu.remove(item);
            }
        }
    }
}
