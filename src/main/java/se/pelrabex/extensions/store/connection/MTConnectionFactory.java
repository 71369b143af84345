package se.pelrabex.extensions.store.connection;

import java.io.File;
import java.io.IOException;

import se.pelrabex.extensions.store.MTRepository;

public interface MTConnectionFactory {

    /**
     * @param userName the user to open the repository as; null for the user
     *                 of this computer
     * @param directory the folder holding the repository
     */
    MTRepositoryConnection connectToLocalRepository(String userName, File directory) throws IOException;

    MTServerConnection connectToServer(Server server);

    MTServerRepositoryConnection connectToServerRepository(MTRepository repository);
}
