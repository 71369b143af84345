package se.pelrabex.mt.shell.modeling;

import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;

/**
 * Makes, finds and removes the models that break symbols and edges down.
 */
public interface BreakdownsModel {

    /**
     * @return a new model of the type that breaks the vertex's symbol down
     */
    MTModelHeader createBreakdown(ModelType type, MTCompleteVertex vertex);

    MTModelHeader createBreakdown(ModelType type, MTCompleteEdge edge);

    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    Set<MTModelHeader> findBreakdowns(MTEdgeHeader edge);

    Set<MTModelHeader> findBreakdowns(MTSymbolHeader symbol);

    void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol);

    void removeBreakdown(MTModelHeader model, MTCompleteEdge edge);
}
