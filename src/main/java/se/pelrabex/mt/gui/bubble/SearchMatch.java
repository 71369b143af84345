/*
 * Pairs a found symbol with its icon; its text is the symbol's title.
 */
package se.pelrabex.mt.gui.bubble;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTSymbol;

/**
 * A symbol found by a search, with its icon.
 */
public class SearchMatch {

    private final MTSymbol symbol;
    private final Icon icon;

    public SearchMatch(MTSymbol symbol, Icon icon) {
        this.symbol = symbol;
        this.icon = icon;
    }

    public MTSymbol getSymbol() {
        return symbol;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        // The cast requires an MTCompleteSymbol; any other MTSymbol makes toString throw
        // ClassCastException.
        return ((MTCompleteSymbol) symbol).getTitle();
    }
}
