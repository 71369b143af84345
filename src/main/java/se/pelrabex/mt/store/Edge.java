/*
 * Stores an edge as its two vertex IDs, a type ID, control points, label bounds and breakdown
 * model UUIDs. Vertices are looked up through the linked model on each call, and the type through
 * the extension framework. getPath returns a view whose getters copy points and whose setter
 * copies them in, so callers never share point objects with the edge. updateEndpoints moves the
 * first and last point onto the end shapes' outlines with closestOnOutline, which flattens an
 * outline into line segments and keeps the nearest projection. save goes through the model, so
 * link must run first.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge between two vertices of a model, through its control points.
 */
public class Edge implements MTCompleteEdge {

    private long id;
    private String type;
    /**
     * Vertex IDs within the same model; getFrom and getTo return null when no vertex has the ID.
     */
    private long from;
    private long to;
    private List<Point> controlPoints = new ArrayList<>();
    private Rectangle labelBounds = new Rectangle();
    /**
     * UUIDs of models this edge breaks down into; Store adds to and removes from this list
     * directly.
     */
    private List<String> breakdowns = new ArrayList<>();

    private transient Model model;

    void link(Model model) {
        this.model = model;
    }

    long getID() {
        return id;
    }

    List<String> getBreakdowns() {
        return breakdowns;
    }

    @Override
    public long getFromSymbolID() {
        // If the from ID names no vertex in the model, getFrom returns null and this throws
        // NullPointerException; getToSymbolID behaves the same way.
        return ((Vertex) getFrom()).getSymbol().getID();
    }

    @Override
    public long getToSymbolID() {
        return ((Vertex) getTo()).getSymbol().getID();
    }

    @Override
    public MTEdge expand() {
        return this;
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        return model.getWorkspace().findModels(breakdowns);
    }

    @Override
    public MTCompleteVertex getFrom() {
        return model.findVertex(from);
    }

    @Override
    public MTCompleteVertex getTo() {
        return model.findVertex(to);
    }

    @Override
    public MTEdgePath getPath() {
        return new MTEdgePath() {
            @Override
            public List<Point> getControlPoints() {
                List<Point> points = new ArrayList<>();
                // Each point is copied, so changing the returned list or its points leaves the
                // edge unchanged.
                controlPoints.forEach(point -> points.add(new Point(point)));
                return points;
            }

            @Override
            public void setControlPoints(List<Point> points) {
                // Builds a new list of copies, so later changes to the caller's list or points do
                // not reach the edge.
                controlPoints = new ArrayList<>();
                points.forEach(point -> controlPoints.add(new Point(point)));
            }

            @Override
            public Point getFirstControlPoint() {
                // Throws IndexOutOfBoundsException when the edge has no control points, and so
                // does getLastControlPoint.
                return new Point(controlPoints.get(0));
            }

            @Override
            public Point getLastControlPoint() {
                return new Point(controlPoints.get(controlPoints.size() - 1));
            }

            @Override
            public void updateEndpoints(List<Point> points, Shape fromOutline, Shape toOutline, EdgeRouter router) {
                // Only the ends move: with points (0,0), (50,0), (100,0), the point (50,0) is kept
                // and each end becomes the nearest point on its outline. With a single point both
                // sets hit index 0, so the to-outline result wins. An empty list throws.
                List<Point> updated = new ArrayList<>(points);
                updated.set(0, closestOnOutline(fromOutline, points.get(0)));
                updated.set(points.size() - 1, closestOnOutline(toOutline, points.get(points.size() - 1)));
                setControlPoints(updated);
            }
        };
    }

    /**
     * @return the point of the outline closest to the point
     */
    static Point closestOnOutline(Shape outline, Point point) {
        Point2D closest = null;
        double[] segment = new double[6];
        Point2D start = null;
        Point2D last = null;
        // Flatness 1 replaces curves with line segments within about one unit of the curve, so
        // only SEG_MOVETO, SEG_LINETO and SEG_CLOSE arrive.
        for (PathIterator it = outline.getPathIterator(null, 1); !it.isDone(); it.next()) {
            int type = it.currentSegment(segment);
            // SEG_CLOSE carries no coordinates, so the segment closing a subpath ends at that
            // subpath's start.
            Point2D next = type == PathIterator.SEG_CLOSE ? start : new Point2D.Double(segment[0], segment[1]);
            if (type == PathIterator.SEG_MOVETO) {
                start = next;
            } else {
                // For a 10 by 10 square at the origin and the point (15,5), the right edge
                // projects to (10,5) at distance 5, which beats every other edge.
                Point2D candidate = closestOnLine(last, next, point);
                if (closest == null || candidate.distance(point) < closest.distance(point)) {
                    closest = candidate;
                }
            }
            last = next;
        }
        // closest stays null if the outline has no segment after a move, and this line then throws
        // NullPointerException.
        return new Point((int) Math.round(closest.getX()), (int) Math.round(closest.getY()));
    }

    private static Point2D closestOnLine(Point2D a, Point2D b, Point2D p) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double length = dx * dx + dy * dy;
        // t is the projection of p onto ab, clamped to [0,1] so the result stays on the segment.
        // For a=(0,0), b=(10,0), p=(15,3): 150/100 = 1.5, clamped to 1, which gives (10,0). A
        // zero-length segment gives t = 0, which is point a, and avoids dividing by zero.
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / length));
        return new Point2D.Double(a.getX() + t * dx, a.getY() + t * dy);
    }

    @Override
    public void save() {
        model.save();
    }

    @Override
    public Rectangle getLabelBounds() {
        // Returns a copy, so callers cannot change the stored bounds.
        return new Rectangle(labelBounds);
    }

    @Override
    public EdgeType getType() {
        return ExtensionFramework.getExtensionsHelper().getEdgeType(type);
    }
}
