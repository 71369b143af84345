/*
 * Wraps one complete model for a modeling view and turns store callbacks about it into
 * ModelingModelEvents for the view's listeners. The constructor registers a model-store listener
 * and a symbol-store listener. Each filters the callbacks down to this model and reposts them with
 * SwingUtilities.invokeLater, so listeners run on the event dispatch thread. Language callbacks
 * fire CHANGED directly on whatever thread calls them. dispose must be called when the view
 * closes, or the store keeps both listeners and so keeps this object alive.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.MTSymbolStoreListener;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;

/**
 * The model of a modeling view. It tells its listeners, on the event
 * dispatch thread, when the store saves or removes the model or saves one of
 * its symbols.
 */
public class DefaultModelingModel implements ModelingModel, MTLanguageListener {

    private final MTStore store;
    private final MTCompleteModel model;
    /**
     * A copy-on-write list lets a listener add or remove listeners while fire is looping, because
     * the loop walks a snapshot and never throws ConcurrentModificationException.
     */
    private final List<ModelingModelListener> listeners = new CopyOnWriteArrayList<>();
    private final MTModelStoreListener storeListener;
    private final MTSymbolStoreListener symbolListener;
    private List<ModelExtension> modelExtensions;
    /**
     * Cached title, compared on each model save so TITLE_CHANGED fires only on a real rename; it
     * is written only in the constructor and in the posted lambda.
     */
    private String title;

    public DefaultModelingModel(MTStore store, MTCompleteModel model, List<ModelExtension> modelExtensions, ShellImpl shell) {
        this.store = store;
        this.model = model;
        this.modelExtensions = modelExtensions;
        this.title = model.getTitle();
        storeListener = new MTModelStoreAdapter() {
            @Override
            public void modelChanged(MTModelHeader changed, ModelChangeEvent event) {
                // Only saves of this model's header pass; other models in the same store are
                // ignored.
                if (changed.equals(model)) {
                    SwingUtilities.invokeLater(() -> {
                        fire(ModelingModelEvent.CHANGED);
                        // Fires CHANGED on every save, then TITLE_CHANGED only when the title
                        // differs from the cache. For example, renaming "A" to "B" fires both and
                        // caches "B", and a later save without a rename fires only CHANGED.
                        if (!model.getTitle().equals(title)) {
                            title = model.getTitle();
                            fire(ModelingModelEvent.TITLE_CHANGED);
                        }
                    });
                }
            }

            @Override
            public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository) {
                // A removal reports only a UUID string, so the match is on the model's UUID and
                // not on its header.
                if (modelUUID.equals(model.getUUID())) {
                    SwingUtilities.invokeLater(() -> fire(ModelingModelEvent.MODEL_REMOVED));
                }
            }
        };
        store.getModelStore().addMTModelStoreListener(storeListener);
        symbolListener = new MTSymbolStoreAdapter() {
            @Override
            public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
                // A symbol save matters only if the symbol is among this model's symbols, as
                // judged by the symbols collection's contains.
                if (model.getSymbols().contains(symbol)) {
                    SwingUtilities.invokeLater(() -> fire(ModelingModelEvent.SYMBOL_CHANGED));
                }
            }
        };
        store.getSymbolStore().addMTSymbolStoreListener(symbolListener);
    }

    @Override
    public MTCompleteModel getModelData() {
        return model;
    }

    public MTEditState getEditState() {
        return model.getEditState();
    }

    /**
     * @return the vertices, the topmost last
     */
    public List<MTCompleteVertex> getVisibleVertices() {
        // Sorts a copy so the model's own vertex list is never reordered. List.sort is stable, so
        // vertices with equal z-order keep the model's order.
        List<MTCompleteVertex> vertices = new ArrayList<>(model.getVertices());
        vertices.sort(Comparator.comparingLong(MTCompleteVertex::getZOrder));
        return vertices;
    }

    /**
     * @param labels true if a point on a label hits its vertex too
     * @param excluded vertices to look through
     * @return the topmost vertex at the point of the model, or null
     */
    public MTCompleteVertex getVertex(Point point, boolean labels, List<?> excluded) {
        List<MTCompleteVertex> vertices = getVisibleVertices();
        // Reversed so the loop meets the topmost vertex first and returns it, not one hidden
        // beneath it.
        Collections.reverse(vertices);
        for (MTCompleteVertex vertex : vertices) {
            // Because && binds tighter than ||, label bounds are tested only when labels is true.
            // An empty excluded list looks through nothing. Returns null when nothing is hit.
            if (!excluded.contains(vertex)
                    && (vertex.getBounds().contains(point) || labels && vertex.getLabelBounds().contains(point))) {
                return vertex;
            }
        }
        return null;
    }

    public void setModelExtensions(List<ModelExtension> modelExtensions) {
        this.modelExtensions = modelExtensions;
    }

    public void addModelingModelListener(ModelingModelListener listener) {
        listeners.add(listener);
    }

    public void removeModelingModelListener(ModelingModelListener listener) {
        listeners.remove(listener);
    }

    private void fire(int id) {
        ModelingModelEvent event = new ModelingModelEvent(this, id);
        for (ModelingModelListener listener : listeners) {
            listener.modelChanged(event);
        }
    }

    public void dispose() {
        // Unregisters from both stores before clearing the listeners, so no store callback reaches
        // listeners after disposal. Any fire already posted to the event thread runs against the
        // cleared list and reaches no one.
        store.getModelStore().removeMTModelStoreListener(storeListener);
        store.getSymbolStore().removeMTSymbolStoreListener(symbolListener);
        listeners.clear();
    }

    @Override
    public void languageAdded(MTLanguage language) {
        // Any change to a language can change how the model is drawn, so each of the language
        // callbacks fires a plain CHANGED.
        fire(ModelingModelEvent.CHANGED);
    }

    @Override
    public void languageEdited(MTLanguage language) {
        fire(ModelingModelEvent.CHANGED);
    }

    @Override
    public void languageRemoved(MTLanguage language) {
        fire(ModelingModelEvent.CHANGED);
    }

    @Override
    public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        fire(ModelingModelEvent.CHANGED);
    }
}
