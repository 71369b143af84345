/*
 * Callback the binder calls each time its selected page changes.
 */
package se.pelrabex.extensions.ui;

public interface BinderListener {

    void pageSelected(BinderEvent event);
}
