/*
 * Carries the binder and its newly selected page, null when no tab is selected.
 */
package se.pelrabex.extensions.ui;

import java.util.EventObject;

public class BinderEvent extends EventObject {

    private final Page<?> page;

    public BinderEvent(Binder source, Page<?> page) {
        super(source);
        this.page = page;
    }

    public Page<?> getPage() {
        return page;
    }
}
