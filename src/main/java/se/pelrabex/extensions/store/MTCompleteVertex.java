package se.pelrabex.extensions.store;

import java.awt.Rectangle;

import se.pelrabex.extensions.type.SymbolType;

/**
 * A symbol placed in a model. Bounds are returned and taken as copies.
 */
public interface MTCompleteVertex {

    MTCompleteLayer getLayer();

    Rectangle getBounds();

    /**
     * @return the bounds of the label in the current language
     */
    Rectangle getLabelBounds();

    MTCompleteSymbol getSymbol();

    SymbolType getType();
}
