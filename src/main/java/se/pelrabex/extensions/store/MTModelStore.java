package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.event.MTModelStoreListener;

/**
 * The models of the open repository and their breakdowns.
 */
public interface MTModelStore {

    void addMTModelStoreListener(MTModelStoreListener listener);

    void removeMTModelStoreListener(MTModelStoreListener listener);

    /**
     * Removes the model from its workspace.
     */
    void removeModel(MTModelHeader model);

    /**
     * Makes the model a breakdown of the symbol.
     */
    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol);

    void removeBreakdown(MTModelHeader model, MTCompleteEdge edge);

    Iterable<MTEdgeHeader> findEdgeHeaders(List<Long> edgeIDs);
}
