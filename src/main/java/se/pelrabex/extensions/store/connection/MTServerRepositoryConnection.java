/*
 * Connects to a repository on a server, within a chosen workspace.
 */
package se.pelrabex.extensions.store.connection;

public interface MTServerRepositoryConnection extends MTRepositoryConnection {

    MTServerConnection getServerConnection();

    void setWorkspaceID(long workspaceID);
}
