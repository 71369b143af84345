/*
 * Declares a server that lists its repository headers and may fail with an IOException.
 */
package se.pelrabex.extensions.store;

import java.io.IOException;

public interface MTServer {

    Iterable<MTRepositoryHeader> findRepositoryHeaders() throws IOException;
}
