package se.pelrabex.extensions.store;

import java.awt.Rectangle;
import java.util.Collection;

public interface MTCompleteModel extends MTModel {

    Collection<MTCompleteLayer> getLayers();

    Collection<MTCompleteVertex> getVertices();

    Collection<MTCompleteEdge> getEdges();

    /**
     * @return the bounds of all that the model shows
     */
    Rectangle getBounds();
}
