/*
 * Event whose source is the saved symbol; a null symbol makes EventObject throw.
 */
package se.pelrabex.extensions.store.event;

import java.util.EventObject;

import se.pelrabex.extensions.store.MTSymbol;

/**
 * A symbol was saved.
 */
public class SymbolChangeEvent extends EventObject {

    public SymbolChangeEvent(MTSymbol symbol) {
        super(symbol);
    }
}
