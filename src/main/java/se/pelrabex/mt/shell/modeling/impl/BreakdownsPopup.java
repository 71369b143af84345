/*
 * Builds a popup menu with one item per model header, labelled with its title, whose action asks
 * the shell to open that model; the items follow the list's order.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Shell;

/**
 * The models to choose among; choosing one opens it.
 */
public class BreakdownsPopup extends JPopupMenu {

    public BreakdownsPopup(Shell shell, List<MTModelHeader> models) {
        for (MTModelHeader model : models) {
            JMenuItem item = add(model.getTitle());
            item.addActionListener(e -> shell.open(model));
        }
    }
}
