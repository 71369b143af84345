package se.pelrabex.extensions.ui;

import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A page of the shell's binder, showing some content.
 */
public interface Page<T> {

    T getContent();

    JComponent getComponent();

    boolean canClose();

    boolean isSaved();

    Callable<Boolean> getSaveCallable();

    void dispose();

    String getTitle();

    /**
     * @return the icon of that size, or null
     */
    Icon getIcon(int size);

    /**
     * Listeners are told when the title or icon changes.
     */
    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    void setLanguage(MTLanguage language);
}
