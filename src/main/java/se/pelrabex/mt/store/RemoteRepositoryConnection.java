package se.pelrabex.mt.store;

import java.io.IOException;

import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;

/**
 * A connection to a repository on a repository server. Opening reads the
 * repository anew; saving any of its objects puts it back on the server.
 */
class RemoteRepositoryConnection implements MTServerRepositoryConnection {

    private final Store store;
    private final RemoteServerConnection serverConnection;
    private final Repository repository;
    private long workspaceID;
    private Repository opened;

    RemoteRepositoryConnection(Store store, RemoteServerConnection serverConnection, Repository repository) {
        this.store = store;
        this.serverConnection = serverConnection;
        this.repository = repository;
    }

    @Override
    public MTServerConnection getServerConnection() {
        return serverConnection;
    }

    @Override
    public void setWorkspaceID(long workspaceID) {
        this.workspaceID = workspaceID;
    }

    @Override
    public boolean isCurrentVersion() {
        return repository.isCurrentVersion();
    }

    /**
     * Reads the repository and makes it, the workspace and the user current;
     * does nothing if it is open already.
     */
    @Override
    public void open() throws IOException {
        if (opened != null && store.getCurrentRepository() == opened) {
            return;
        }
        Repository read = Repository.read(repository.getSource());
        Workspace workspace = read.getWorkspaces().stream().filter(w -> w.getID() == workspaceID)
                .findFirst().orElseThrow(() -> new IOException("No workspace with id " + workspaceID));
        store.open(read, workspace, serverConnection.getUsername());
        opened = read;
    }

    @Override
    public void close() {
        store.close();
        opened = null;
    }
}
