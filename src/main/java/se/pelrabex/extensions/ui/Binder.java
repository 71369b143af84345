package se.pelrabex.extensions.ui;

/**
 * The pages open in the shell, one of them selected.
 */
public interface Binder {

    Page getSelectedPage();

    void addBinderListener(BinderListener listener);

    void removeBinderListener(BinderListener listener);
}
