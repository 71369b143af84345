/*
 * Stores a vertex's persisted placement (symbol id, layer id, bounds, label bounds per language
 * id, z order) and resolves the layer, symbol, edges and languages through the Model set by link.
 * Rectangles are copied on every get and set, so callers cannot change the stored bounds by
 * holding a reference. Edge queries scan all edges of the model and compare endpoints by identity.
 * link must run before any method that reaches the model.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A symbol placed in a model, on a layer, with its label's bounds per language.
 */
public class Vertex implements MTCompleteVertex {

    /**
     * The height of the default label placed under the symbol when no label bounds are stored for
     * a language.
     */
    private static final int LABEL_HEIGHT = 16;

    private long id;
    private long symbol;
    private String layer;
    private Rectangle bounds = new Rectangle();
    private Map<String, Rectangle> labelBounds = new HashMap<>();
    private long zOrder;

    private transient Model model;

    Vertex() {
    }

    Vertex(long id, long symbol, String layer, Point location) {
        this.id = id;
        this.symbol = symbol;
        this.layer = layer;
        // A new vertex gets a 120 by 60 box with its top-left corner at the location.
        this.bounds = new Rectangle(location.x, location.y, 120, 60);
    }

    void link(Model model) {
        this.model = model;
    }

    long getID() {
        return id;
    }

    @Override
    public MTCompleteLayer getLayer() {
        return model.findLayer(layer);
    }

    @Override
    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }

    @Override
    public void setBounds(Rectangle bounds) {
        this.bounds = new Rectangle(bounds);
    }

    @Override
    public Rectangle getLabelBounds() {
        return getLabelBounds(model.getWorkspace().getRepository().getCurrentLanguage());
    }

    /**
     * @return the label's bounds in the language; a label without bounds lies
     *         under the symbol
     */
    @Override
    public Rectangle getLabelBounds(MTLanguage language) {
        Rectangle label = labelBounds.get(((Language) language).getID());
        if (label == null) {
            // The default is computed and never stored; bounds (10, 20, 120, 60) give the label
            // (10, 80, 120, 16).
            return new Rectangle(bounds.x, bounds.y + bounds.height, bounds.width, LABEL_HEIGHT);
        }
        return new Rectangle(label);
    }

    @Override
    public void setLabelBounds(MTLanguage language, Rectangle bounds) {
        labelBounds.put(((Language) language).getID(), new Rectangle(bounds));
    }

    @Override
    public Iterable<MTLanguage> getLanguages() {
        List<MTLanguage> languages = new ArrayList<>();
        for (Language language : model.getWorkspace().getRepository().getLanguages()) {
            // Only languages with label bounds stored for them are listed, in the repository's
            // language order.
            if (labelBounds.containsKey(language.getID())) {
                languages.add(language);
            }
        }
        return languages;
    }

    @Override
    public void copyAttributes(MTCompleteVertex other) {
        Rectangle size = other.getBounds();
        // Only the other vertex's width and height are copied; the location, labels and layer stay
        // as they are.
        bounds.setSize(size.width, size.height);
    }

    @Override
    public Collection<MTCompleteEdge> getInEdges() {
        List<MTCompleteEdge> in = new ArrayList<>();
        for (MTCompleteEdge edge : model.getEdges()) {
            // Identity comparison, so the edge's endpoint must be this exact instance.
            if (edge.getTo() == this) {
                in.add(edge);
            }
        }
        return in;
    }

    @Override
    public Collection<MTCompleteEdge> getOutEdges() {
        List<MTCompleteEdge> out = new ArrayList<>();
        for (MTCompleteEdge edge : model.getEdges()) {
            if (edge.getFrom() == this) {
                out.add(edge);
            }
        }
        return out;
    }

    @Override
    public long getZOrder() {
        return zOrder;
    }

    @Override
    public void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    @Override
    public Symbol getSymbol() {
        return model.getWorkspace().findSymbol(symbol);
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public boolean isBreakdownSymbol() {
        // The vertex is a breakdown symbol when its symbol lists this vertex's model UUID among
        // its breakdowns.
        return getSymbol().getBreakdowns().contains(model.getUUID());
    }

    @Override
    public SymbolType getType() {
        return getSymbol().getType();
    }

    /**
     * @return the symbol's drawing: its bounds
     */
    @Override
    public Drawable getDrawable() {
        return Rectangle::new;
    }

    @Override
    public void save() {
        // Writes the entire repository, but unlike Symbol.save it notifies no listener.
        model.getWorkspace().getRepository().save();
    }
}
