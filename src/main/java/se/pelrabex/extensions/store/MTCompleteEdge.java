/*
 * Declares a loaded edge with its two end vertices, path, label bounds and type, which can save
 * its model.
 */
package se.pelrabex.extensions.store;

import java.awt.Rectangle;

import se.pelrabex.extensions.type.EdgeType;

public interface MTCompleteEdge extends MTEdge {

    MTCompleteVertex getFrom();

    MTCompleteVertex getTo();

    MTEdgePath getPath();

    Rectangle getLabelBounds();

    EdgeType getType();

    /**
     * Saves the model that holds the edge.
     */
    void save();
}
