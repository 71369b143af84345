package se.pelrabex.extensions.type;

import java.util.UUID;

/**
 * A service that defines model, symbol and edge types.
 */
public interface ModelExtension {

    UUID getUUID();

    Iterable<ModelType> getModelTypes();

    Iterable<SymbolType> getSymbolTypes();

    Iterable<EdgeType> getEdgeTypes();
}
