/*
 * Reads a folder's repository.json once, when built, into a JSON tree. isCurrentVersion checks
 * that tree's formatVersion, and open binds the tree into a Repository and opens it in the store
 * on the first workspace. As the repository's Source, the connection also reads the file again and
 * writes whole new contents back.
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.fasterxml.jackson.databind.JsonNode;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * A connection to a repository in a folder, in its repository.json.
 */
class LocalRepositoryConnection implements MTRepositoryConnection, Repository.Source {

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
        // path gives a missing node for an absent field, and asInt makes that 0, so a file without
        // formatVersion counts as not current.
        return content.path("formatVersion").asInt() == Repository.FORMAT_VERSION;
    }

    @Override
    public void open() throws IOException {
        // Binds the tree read in the constructor, so changes made to the file after construction
        // are not seen.
        Repository repository = Repository.bind(content, this);
        // The file must hold at least one workspace, or get(0) throws.
        store.open(repository, repository.getWorkspaces().get(0), userName);
    }

    @Override
    public void close() {
        store.close();
    }

    @Override
    public InputStream read() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public void write(byte[] content) throws IOException {
        // Writes a sibling ".tmp" file and then moves it over the original, so a write that fails
        // partway leaves the previous file in place.
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), content);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
