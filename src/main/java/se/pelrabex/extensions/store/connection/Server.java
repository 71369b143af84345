package se.pelrabex.extensions.store.connection;

/**
 * Where a repository server answers.
 */
public class Server {

    private String hostname;
    private int httpPort;
    private boolean ssl;

    public String getHostname() {
        return hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    /**
     * @return true if the server answers over https
     */
    public boolean isSsl() {
        return ssl;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }
}
