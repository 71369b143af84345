package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Shape;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * The points an edge passes through, from its start on the first symbol to its
 * end on the second. Points are returned and taken as copies.
 */
public interface MTEdgePath {

    List<Point> getControlPoints();

    void setControlPoints(List<Point> points);

    Point getFirstControlPoint();

    Point getLastControlPoint();

    /**
     * Sets the points, with the first moved onto the first symbol's outline
     * and the last onto the second's.
     *
     * @param router lays the path out anew; null keeps it
     */
    void updateEndpoints(List<Point> points, Shape fromOutline, Shape toOutline, EdgeRouter router);
}
