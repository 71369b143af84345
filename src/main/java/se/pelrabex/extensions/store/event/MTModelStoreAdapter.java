/*
 * Implements both model store listener methods with empty bodies, so a subclass overrides only the
 * events it needs and ignores the rest.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

public class MTModelStoreAdapter implements MTModelStoreListener {

    @Override
    public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
    }

    @Override
    public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository) {
    }
}
