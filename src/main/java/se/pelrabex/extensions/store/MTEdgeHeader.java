/*
 * Declares an edge by the ids of its end symbols, which can be expanded to a full edge.
 */
package se.pelrabex.extensions.store;

public interface MTEdgeHeader {

    long getFromSymbolID();

    long getToSymbolID();

    MTEdge expand();
}
