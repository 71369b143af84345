package se.pelrabex.mt.store;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A symbol placed in a model, on a layer, with its label's bounds per language.
 */
public class Vertex implements MTCompleteVertex {

    private static final int LABEL_HEIGHT = 16;

    private long id;
    private long symbol;
    private String layer;
    private Rectangle bounds = new Rectangle();
    private Map<String, Rectangle> labelBounds = new HashMap<>();
    private long zOrder;

    private transient Model model;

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

    /**
     * @return the label's bounds in the current language; a label without
     *         bounds lies under the symbol
     */
    @Override
    public Rectangle getLabelBounds() {
        Rectangle label = labelBounds.get(model.getWorkspace().getRepository().getCurrentLanguage().getID());
        if (label == null) {
            return new Rectangle(bounds.x, bounds.y + bounds.height, bounds.width, LABEL_HEIGHT);
        }
        return new Rectangle(label);
    }

    @Override
    public Symbol getSymbol() {
        return model.getWorkspace().findSymbol(symbol);
    }

    @Override
    public SymbolType getType() {
        return getSymbol().getType();
    }
}
