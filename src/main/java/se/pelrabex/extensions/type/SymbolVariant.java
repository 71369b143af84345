/*
 * Exposes the identifier of one variant of a symbol type.
 */
package se.pelrabex.extensions.type;

public interface SymbolVariant {

    String getID();
}
