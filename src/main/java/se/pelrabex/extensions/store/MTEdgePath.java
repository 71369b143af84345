package se.pelrabex.extensions.store;

import java.awt.Point;
import java.util.List;

/**
 * The points an edge passes through, from its start on the first symbol to its
 * end on the second.
 */
public interface MTEdgePath {

    /**
     * @return a copy of the points
     */
    List<Point> getControlPoints();
}
