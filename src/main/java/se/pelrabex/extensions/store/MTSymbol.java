package se.pelrabex.extensions.store;

import java.util.List;

public interface MTSymbol extends MTSymbolHeader {

    /**
     * @return the models that break the symbol down
     */
    List<MTModelHeader> findBreakdownHeaders();
}
