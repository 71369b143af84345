/*
 * Extends an edge header with a lookup of the model headers that break the edge down.
 */
package se.pelrabex.extensions.store;

import java.util.List;

public interface MTEdge extends MTEdgeHeader {

    List<MTModelHeader> findBreakdownHeaders();
}
