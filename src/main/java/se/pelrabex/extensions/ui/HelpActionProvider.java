package se.pelrabex.extensions.ui;

import java.util.Collection;

import javax.swing.JMenuItem;

/**
 * A service that adds items to the Help menu.
 */
public interface HelpActionProvider {

    /**
     * Items added to the Help menu; any JMenuItem subtype is allowed.
     */
    Collection<? extends JMenuItem> getHelpItems();
}
