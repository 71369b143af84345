package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Date;

public interface MTCompleteModel extends MTModel {

    Collection<MTCompleteLayer> getLayers();

    Collection<MTCompleteVertex> getVertices();

    Collection<MTCompleteEdge> getEdges();

    /**
     * @return the bounds of all that the model shows
     */
    Rectangle getBounds();

    boolean canUserRead(MTUser user);

    MTEditState getEditState();

    WorkflowState getWorkflowState();

    /**
     * @return the symbols of the model's vertices
     */
    Collection<MTCompleteSymbol> getSymbols();

    void setLastModified(Date date);

    void setReferenceID(String referenceID);

    void setPrefix(String prefix);

    /**
     * @return a new vertex of the symbol at the point, in the model
     */
    MTCompleteVertex addSymbol(MTSymbol symbol, Point location);

    /**
     * Puts the vertex in the model, over all other vertices.
     */
    void insertVertex(MTCompleteVertex vertex);
}
