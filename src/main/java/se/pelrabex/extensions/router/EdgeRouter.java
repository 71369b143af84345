package se.pelrabex.extensions.router;

/**
 * Lays out the paths of edges.
 */
public interface EdgeRouter {
}
