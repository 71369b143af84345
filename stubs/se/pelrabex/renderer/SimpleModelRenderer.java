package se.pelrabex.renderer;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Part of the renderer stand-in (see SimpleRendererService): what it draws of
 * a model, whatever the target.
 */
abstract class SimpleModelRenderer<T> implements ModelRenderer<T> {

    static final Color DEFAULT_FILL = new Color(0xF4F4F4);
    static final int ARROW_SIZE = 8;

    protected MTCompleteModel model;
    private Collection<MTCompleteLayer> layers;
    private MTLanguage language;
    private MTColorScheme colorScheme;
    protected final Map<String, Object> attributes = new HashMap<>();

    @Override
    public void setModel(MTCompleteModel model) {
        this.model = model;
    }

    @Override
    public void setLayers(Collection<MTCompleteLayer> layers) {
        this.layers = layers;
    }

    @Override
    public void setLanguages(Collection<MTLanguage> languages) {
        this.language = languages.isEmpty() ? null : languages.iterator().next();
    }

    @Override
    public void setColorScheme(MTColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }

    @Override
    public void setDecorators(List<ModelDecorator> decorators) {
        // this stand-in draws no decorations
    }

    @Override
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    protected boolean isSet(String attribute) {
        return Boolean.parseBoolean(String.valueOf(attributes.get(attribute)));
    }

    protected boolean isVisible(MTCompleteVertex vertex) {
        return layers == null || vertex.getLayer().isBackgroundLayer() || layers.contains(vertex.getLayer());
    }

    protected List<MTCompleteVertex> getVisibleVertices() {
        List<MTCompleteVertex> result = new ArrayList<>();
        for (MTCompleteVertex vertex : model.getVertices()) {
            if (isVisible(vertex)) {
                result.add(vertex);
            }
        }
        return result;
    }

    protected List<MTCompleteEdge> getVisibleEdges() {
        List<MTCompleteEdge> result = new ArrayList<>();
        for (MTCompleteEdge edge : model.getEdges()) {
            if (isVisible(edge.getFrom()) && isVisible(edge.getTo())) {
                result.add(edge);
            }
        }
        return result;
    }

    protected String getTitle(MTCompleteVertex vertex) {
        String title = language == null ? null : vertex.getSymbol().getTitle(language);
        return title == null ? "" : title;
    }

    protected Color getFill(MTCompleteVertex vertex) {
        Color fill = colorScheme == null ? null : colorScheme.getFillColor(vertex.getType());
        return fill == null ? DEFAULT_FILL : fill;
    }

    /**
     * @return the points of the edge; an edge with fewer than two control
     *         points runs straight between the outlines of its symbols
     */
    protected static List<Point> getPoints(MTCompleteEdge edge) {
        List<Point> points = edge.getPath().getControlPoints();
        if (points.size() < 2) {
            Rectangle from = edge.getFrom().getBounds();
            Rectangle to = edge.getTo().getBounds();
            points.add(0, getBorderPoint(from, to));
            points.add(getBorderPoint(to, from));
        }
        return points;
    }

    /**
     * @return where the line from the centre of one rectangle to the centre
     *         of the other leaves the first
     */
    private static Point getBorderPoint(Rectangle from, Rectangle to) {
        double dx = to.getCenterX() - from.getCenterX();
        double dy = to.getCenterY() - from.getCenterY();
        double t = Math.min(dx == 0 ? 1 : from.width / 2.0 / Math.abs(dx), dy == 0 ? 1 : from.height / 2.0 / Math.abs(dy));
        return new Point((int) Math.round(from.getCenterX() + t * dx), (int) Math.round(from.getCenterY() + t * dy));
    }

    /**
     * @return the corners of the arrow at the end of the points
     */
    protected static Point[] getArrow(List<Point> points) {
        Point tip = points.get(points.size() - 1);
        Point before = points.get(points.size() - 2);
        double angle = Math.atan2(tip.y - before.y, tip.x - before.x);
        Point[] arrow = { tip, null, null };
        for (int i = 1; i < 3; i++) {
            double side = angle + (i == 1 ? 1 : -1) * Math.PI * 5 / 6;
            arrow[i] = new Point((int) Math.round(tip.x + ARROW_SIZE * Math.cos(side)),
                    (int) Math.round(tip.y + ARROW_SIZE * Math.sin(side)));
        }
        return arrow;
    }
}
