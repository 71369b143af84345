/*
 * Declares a symbol known only by its id, which can be expanded to the full symbol.
 */
package se.pelrabex.extensions.store;

public interface MTSymbolHeader extends MTNamedObject {

    MTSymbol expand();
}
