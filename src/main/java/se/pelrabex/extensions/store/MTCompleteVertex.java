package se.pelrabex.extensions.store;

import java.awt.Rectangle;
import java.util.Collection;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A symbol placed in a model. Bounds are returned and taken as copies.
 */
public interface MTCompleteVertex {

    MTCompleteLayer getLayer();

    Rectangle getBounds();

    /**
     * @return the bounds of the label in the current language
     */
    Rectangle getLabelBounds();

    Rectangle getLabelBounds(MTLanguage language);

    void setBounds(Rectangle bounds);

    void setLabelBounds(MTLanguage language, Rectangle bounds);

    /**
     * @return the languages the label has bounds in
     */
    Iterable<MTLanguage> getLanguages();

    /**
     * Takes the size of the other vertex.
     */
    void copyAttributes(MTCompleteVertex other);

    Collection<MTCompleteEdge> getInEdges();

    Collection<MTCompleteEdge> getOutEdges();

    long getZOrder();

    void setZOrder(int zOrder);

    MTCompleteSymbol getSymbol();

    MTCompleteModel getModel();

    /**
     * @return true if the model breaks the vertex's symbol down
     */
    boolean isBreakdownSymbol();

    SymbolType getType();

    Drawable getDrawable();

    /**
     * Writes the repository that holds the vertex.
     */
    void save();
}
