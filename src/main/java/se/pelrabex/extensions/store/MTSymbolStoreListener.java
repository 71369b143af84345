/*
 * Declares the callbacks a symbol store sends when a symbol changes, is removed or is added, with
 * its workspace and repository.
 */
package se.pelrabex.extensions.store;

import se.pelrabex.extensions.store.event.SymbolChangeEvent;

public interface MTSymbolStoreListener {

    void symbolChanged(MTSymbol symbol, SymbolChangeEvent event);

    void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);
}
