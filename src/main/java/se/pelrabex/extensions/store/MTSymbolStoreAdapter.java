/*
 * Implements each symbol store listener method with an empty body, so a subclass overrides only
 * the events it needs and ignores the rest.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.store.event.SymbolChangeEvent;

public class MTSymbolStoreAdapter implements MTSymbolStoreListener {

    @Override
    public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
    }

    @Override
    public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }
}
