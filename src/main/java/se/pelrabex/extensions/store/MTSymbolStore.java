package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The symbols of the open repository's workspace.
 */
public interface MTSymbolStore {

    List<MTSymbol> findSymbols(List<Long> symbolIDs);

    /**
     * @return the symbol, or null
     */
    MTSymbol findSymbol(long symbolID);

    void addMTSymbolStoreListener(MTSymbolStoreListener listener);

    void removeMTSymbolStoreListener(MTSymbolStoreListener listener);
}
