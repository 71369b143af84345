package se.pelrabex.extensions.store.connection;

import java.io.IOException;

public interface MTRepositoryConnection {

    /**
     * @return true if the repository is written in the format of this version
     */
    boolean isCurrentVersion();

    /**
     * Makes the repository, its workspace, language and user current in the store.
     */
    void open() throws IOException;

    void close();
}
