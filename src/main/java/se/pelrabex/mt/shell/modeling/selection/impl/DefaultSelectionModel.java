/*
 * Holds the current vertex selection of a modeling view and notifies SelectionListeners. select
 * replaces the whole selection with a copy of the given vertices and calls each registered
 * listener with it.
 */
package se.pelrabex.mt.shell.modeling.selection.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;

/**
 * The vertices selected in a modeling view.
 */
public class DefaultSelectionModel {

    private final List<SelectionListener> listeners = new ArrayList<>();
    /**
     * Starts as an empty selection, so getCurrentSelection never returns null.
     */
    private Selection selection = List::of;

    /**
     * @param model the model whose vertices are selected
     */
    public DefaultSelectionModel(DefaultModelingModel model) {
    }

    public Selection getCurrentSelection() {
        return selection;
    }

    public void select(Collection<MTCompleteVertex> vertices) {
        // Copies the vertices, so later changes to the caller's collection don't alter the
        // selection. Duplicates and order are kept.
        List<MTCompleteVertex> selected = new ArrayList<>(vertices);
        selection = () -> selected;
        // Loops over a copy of the listeners, so a listener may add or remove listeners while
        // being notified. Listeners are called even when the new selection equals the old.
        for (SelectionListener listener : new ArrayList<>(listeners)) {
            listener.selectionChanged(selection);
        }
    }

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }
}
