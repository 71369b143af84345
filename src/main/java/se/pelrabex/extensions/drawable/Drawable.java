package se.pelrabex.extensions.drawable;

import java.awt.Rectangle;
import java.awt.Shape;

/**
 * How a symbol is drawn.
 */
public interface Drawable {

    /**
     * @return the outline of the symbol drawn in the bounds
     */
    Shape getOutline(Rectangle bounds);
}
