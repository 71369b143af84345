/*
 * Declares a server connection that takes credentials, opens with a possible IOException, and
 * closes.
 */
package se.pelrabex.extensions.store.connection;

import java.io.IOException;

public interface MTServerConnection {

    void setUsername(String username);

    void setPassword(String password);

    void open() throws IOException;

    void close();
}
