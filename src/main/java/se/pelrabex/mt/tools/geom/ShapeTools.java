package se.pelrabex.mt.tools.geom;

/**
 * Geometry of the program's shapes.
 */
public class ShapeTools {

    /**
     * Where an arrow points.
     */
    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }
}
