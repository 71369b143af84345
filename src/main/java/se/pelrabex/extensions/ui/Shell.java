package se.pelrabex.extensions.ui;

import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTModelHeader;

/**
 * The window in which the models of a repository are opened.
 */
public interface Shell {

    enum ShellState {
        MODELING
    }

    JFrame getShellFrame();

    ShellState getState();

    /**
     * Opens the model in a page, or selects its page.
     */
    void open(MTModelHeader model);

    /**
     * Shows the notification, unless too many came just before it.
     */
    void showNotification(ShellNotification notification);
}
