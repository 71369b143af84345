package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge between two vertices of a model, through its control points.
 */
public class Edge implements MTCompleteEdge {

    private long id;
    private String type;
    private long from;
    private long to;
    private List<Point> controlPoints = new ArrayList<>();
    private Rectangle labelBounds = new Rectangle();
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
        return () -> {
            List<Point> points = new ArrayList<>();
            for (Point point : controlPoints) {
                points.add(new Point(point));
            }
            return points;
        };
    }

    @Override
    public Rectangle getLabelBounds() {
        return new Rectangle(labelBounds);
    }

    @Override
    public EdgeType getType() {
        return ExtensionFramework.getExtensionsHelper().getEdgeType(type);
    }
}
