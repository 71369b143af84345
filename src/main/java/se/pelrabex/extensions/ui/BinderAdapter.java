/*
 * BinderListener with an empty pageSelected, for subclasses that override it.
 */
package se.pelrabex.extensions.ui;

public class BinderAdapter implements BinderListener {

    @Override
    public void pageSelected(BinderEvent event) {
    }
}
