package se.pelrabex.extensions.ui.modeling;

import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * What is selected in a modeling view.
 */
public interface Selection {

    Collection<MTCompleteVertex> getVertices();
}
