package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.type.SymbolVariant;

public interface MTSymbol extends MTSymbolHeader {

    /**
     * @return the models that break the symbol down
     */
    List<MTModelHeader> findBreakdownHeaders();

    SymbolVariant getVariant();
}
