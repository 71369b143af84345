package se.pelrabex.extensions.store;

import java.awt.Color;

import se.pelrabex.extensions.type.SymbolType;

/**
 * The colours a repository gives the symbols of each type.
 */
public interface MTColorScheme {

    /**
     * @return the fill colour of symbols of the type, or null for the default
     */
    Color getFillColor(SymbolType type);
}
