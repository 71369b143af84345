package se.pelrabex.extensions.ui;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTCompleteSymbol;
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

    /**
     * Shows the symbol in the object info dialog, at the tab: "description",
     * "attributes", "documents", or "edit-locked-revision" to edit it
     * although it is approved.
     */
    void edit(MTCompleteSymbol symbol, String tab);

    /**
     * Shows the message until the worker is done.
     */
    void showProgress(SwingWorker<?, ?> worker, String message);

    /**
     * Shows the busy cursor, or the normal one.
     */
    void setBusy(boolean busy);
}
