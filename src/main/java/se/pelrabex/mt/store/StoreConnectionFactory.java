/*
 * Hands out connection objects that all share one Store: a local repository connection for a
 * directory and user, a connection to a server, and a connection to one repository of the store's
 * current server. Each call builds a fresh connection object, and the factory itself keeps nothing
 * but the store reference.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.io.IOException;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;

/**
 * Connects the store to repositories.
 */
public class StoreConnectionFactory implements MTConnectionFactory {

    private final Store store;

    public StoreConnectionFactory(Store store) {
        this.store = store;
    }

    @Override
    public MTRepositoryConnection connectToLocalRepository(String userName, File directory) throws IOException {
        // A null user name falls back to the JVM's user.name system property, so callers may leave
        // it out.
        return new LocalRepositoryConnection(store,
                userName == null ? System.getProperty("user.name") : userName, directory);
    }

    @Override
    public MTServerConnection connectToServer(Server server) {
        return new RemoteServerConnection(store, server);
    }

    /**
     * @param repository a repository read from the store's server
     */
    @Override
    public MTServerRepositoryConnection connectToServerRepository(MTRepository repository) {
        // The casts assume the store's server was opened through connectToServer and the
        // repository is this package's Repository; anything else throws ClassCastException.
        return new RemoteRepositoryConnection(store, (RemoteServerConnection) store.getServer(), (Repository) repository);
    }
}
