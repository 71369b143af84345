/*
 * Lists the keyboard shortcuts found in the owner window's menu bar in a table inside a dialog.
 * The dialog's title and column headers come from the language bundle. getShortcuts supplies the
 * rows: menu name, item name and key text.
 */
package galvovan;

import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lists the keyboard shortcuts of the menus of the window.
 */
public class ShortcutsDialog extends UIDialog {

    public ShortcutsDialog(RepositoryManager owner, boolean modal) {
        // The column entry is split on commas, and each piece becomes one header; every row has
        // three cells.
        super(owner, modal, Babel.getInstance().getLanguageBundle().getString("ShortcutsDialog.title"),
                new JScrollPane(new JTable(getShortcuts(owner.getJMenuBar()).toArray(new String[0][]),
                        Babel.getInstance().getLanguageBundle().getString("ShortcutsDialog.columns").split(","))));
    }

    /**
     * @return a row of menu, item and keys for each item with a shortcut
     */
    static List<String[]> getShortcuts(JMenuBar menuBar) {
        List<String[]> shortcuts = new ArrayList<>();
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            // Only the direct components of each top-level menu are examined, so items inside a
            // submenu are not listed.
            for (Component component : menu.getMenuComponents()) {
                if (component instanceof JMenuItem && ((JMenuItem) component).getAccelerator() != null) {
                    KeyStroke key = ((JMenuItem) component).getAccelerator();
                    // In an English locale, Ctrl pressed with S gives modifier text "Ctrl" and key
                    // text "S", so the cell reads "Ctrl+S". With no modifiers the plus sign is
                    // dropped and only the key text remains.
                    String modifiers = KeyEvent.getModifiersExText(key.getModifiers());
                    shortcuts.add(new String[] { menu.getText(), ((JMenuItem) component).getText(),
                        (modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(key.getKeyCode()) });
                }
            }
        }
        return shortcuts;
    }
}
