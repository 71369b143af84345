package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * The store of the running program: the open repository with its current
 * workspace, language and user.
 */
public class Store implements MTStore {

    private volatile MTServer server;
    private volatile Repository repository;
    private volatile Workspace workspace;
    private volatile Language language;
    private volatile User user;

    /**
     * Makes the repository current with the workspace, its first language and
     * the user named (the first user if it holds no user of that name).
     */
    synchronized void open(Repository repository, Workspace workspace, String userName) {
        this.language = repository.getLanguages().get(0);
        this.workspace = workspace;
        this.user = repository.getUsers().stream()
                .filter(u -> u.getUserName().equals(userName))
                .findFirst().orElse(repository.getUsers().get(0));
        this.repository = repository;
        repository.setStore(this);
    }

    synchronized void close() {
        repository = null;
        workspace = null;
        language = null;
        user = null;
    }

    void setServer(MTServer server) {
        this.server = server;
    }

    @Override
    public MTServer getServer() {
        return server;
    }

    @Override
    public MTRepository getCurrentRepository() {
        return repository;
    }

    @Override
    public MTWorkspace getCurrentWorkspace() {
        return workspace;
    }

    @Override
    public MTLanguage getCurrentLanguage() {
        return language;
    }

    @Override
    public MTUser getCurrentUser() {
        return user;
    }
}
