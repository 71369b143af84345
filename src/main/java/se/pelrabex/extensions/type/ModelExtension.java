package se.pelrabex.extensions.type;

/**
 * A service that defines model, symbol and edge types.
 */
public interface ModelExtension {

    Iterable<ModelType> getModelTypes();

    Iterable<SymbolType> getSymbolTypes();

    Iterable<EdgeType> getEdgeTypes();
}
