package se.pelrabex.extensions.renderer;

import java.util.UUID;

/**
 * A service that adds to what a renderer draws.
 */
public interface ModelDecorator {

    UUID getUUID();
}
