/*
 * Declares the callbacks a model store sends to the listeners added through its
 * addMTModelStoreListener method.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * Is told when a model is saved or removed.
 */
public interface MTModelStoreListener {

    void modelChanged(MTModelHeader model, ModelChangeEvent event);

    /**
     * A removed model is given by its UUID and type rather than a header, along with its workspace
     * and repository.
     */
    void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository);
}
