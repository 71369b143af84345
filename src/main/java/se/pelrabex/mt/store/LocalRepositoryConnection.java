package se.pelrabex.mt.store;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * A connection to a repository in a folder, in its repository.json.
 */
class LocalRepositoryConnection implements MTRepositoryConnection {

    private final Store store;
    private final String userName;
    private final File file;
    private final JsonNode content;

    LocalRepositoryConnection(Store store, String userName, File directory) throws IOException {
        this.store = store;
        this.userName = userName;
        this.file = new File(directory, Repository.FILE_NAME);
        this.content = Repository.MAPPER.readTree(file);
    }

    @Override
    public boolean isCurrentVersion() {
        return content.path("formatVersion").asInt() == Repository.FORMAT_VERSION;
    }

    @Override
    public void open() throws IOException {
        Repository repository = Repository.MAPPER.treeToValue(content, Repository.class).link();
        repository.open(store, r -> r.writeTo(file));
        store.open(repository, repository.getWorkspaces().get(0), userName);
    }

    @Override
    public void close() {
        store.close();
    }
}
