/*
 * Talks HTTP to a repository server and hands out a lazily read header for each repository it
 * lists. Every call goes through request, which builds a /repositories/ URL from the server's
 * scheme, host and port. It adds Basic credentials from the username and password set beforehand
 * and turns 401, or any other status of 300 or more, into an IOException. open probes the listing
 * before registering the connection with the store, and close unregisters it. Each header reads
 * its repository anew through the same request whenever it is expanded.
 */
package se.pelrabex.mt.store;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.Server;

/**
 * A connection to a repository server: GET /repositories lists the names of
 * its repositories, GET /repositories/NAME gives one and PUT puts it back,
 * as the user with HTTP Basic authentication. Once open, it is the store's
 * server.
 */
class RemoteServerConnection implements MTServerConnection, MTServer {

    private final Store store;
    private final Server server;
    /**
     * Read by every request; when unset, string concatenation puts "null" into the Basic header.
     */
    private String username;
    private String password;

    RemoteServerConnection(Store store, Server server) {
        this.store = store;
        this.server = server;
    }

    String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Logs in; fails if the server refuses the user.
     */
    @Override
    public void open() throws IOException {
        // Only the status matters, so the body is closed unread; a refusal throws before
        // setServer, leaving the store's server as it was.
        request("GET", "", null).close();
        store.setServer(this);
    }

    @Override
    public void close() {
        store.setServer(null);
    }

    @Override
    public Iterable<MTRepositoryHeader> findRepositoryHeaders() throws IOException {
        List<MTRepositoryHeader> headers = new ArrayList<>();
        try (InputStream in = request("GET", "", null)) {
            // Expects a JSON array of names, each becoming a header titled by its text; an empty
            // array gives an empty list.
            for (JsonNode name : Repository.MAPPER.readTree(in)) {
                headers.add(new RepositoryHeader(name.asText()));
            }
        }
        return headers;
    }

    private InputStream request(String method, String name, byte[] content) throws IOException {
        HttpURLConnection connection;
        try {
            // The empty name addresses the listing; the multi-argument URI constructor quotes
            // characters illegal in a path, so a space in a name becomes %20.
            connection = (HttpURLConnection) new URI(server.isSsl() ? "https" : "http", null, server.getHostname(),
                    server.getHttpPort(), "/repositories/" + name, null, null).toURL().openConnection();
        } catch (URISyntaxException ex) {
            throw new IOException("Bad repository address: " + name, ex);
        }
        connection.setRequestMethod(method);
        // The credentials are "user:password" in UTF-8, then Base64; for user a and password b
        // that gives "YTpi".
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // A body is sent only when content is given, which among these calls happens only for PUT;
        // setDoOutput must come before getOutputStream.
        if (content != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }
        }
        // Statuses below 300 succeed; 401 gets its own message, and any other status of 300 or
        // more names the method and the repository.
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            connection.disconnect();
            throw new IOException("The server refused the user name or password of " + username);
        } else if (status >= 300) {
            connection.disconnect();
            throw new IOException("The server answered " + status + " to " + method + " " + name);
        }
        // The caller owns this stream and must close it.
        return connection.getInputStream();
    }

    /**
     * A repository on the server, read when it is asked for.
     */
    private class RepositoryHeader implements MTRepositoryHeader, Repository.Source {

        private final String name;

        RepositoryHeader(String name) {
            this.name = name;
        }

        @Override
        public String getTitle() {
            return name;
        }

        @Override
        public Iterable<MTWorkspaceHeader> findWorkspaceHeaders() {
            // Reads the whole repository from the server on each call.
            return expand().findWorkspaceHeaders();
        }

        @Override
        public MTRepository expand() {
            try {
                return Repository.read(this);
            } catch (IOException ex) {
                // Wrapped because the interface method declares no IOException.
                throw new IllegalStateException("Could not read repository " + name, ex);
            }
        }

        @Override
        public InputStream read() throws IOException {
            return request("GET", name, null);
        }

        @Override
        public void write(byte[] content) throws IOException {
            // The response body of the PUT is closed unread.
            request("PUT", name, content).close();
        }
    }
}
