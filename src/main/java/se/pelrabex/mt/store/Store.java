/*
 * Holds the open repository's current workspace, language and user in volatile fields. open sets
 * them and close clears them, both synchronized, while the getters read them without locking.
 * Repository connections call open after reading and close when done. open also gives the
 * repository this store, so Model.save can reach fireModelChanged. The listener lists are
 * copy-on-write, so listeners may be added or removed while events are sent. The breakdown methods
 * change the objects' lists in place, and they and removeModel write the whole repository.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.MTSymbolStoreListener;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;

/**
 * The store of the running program: the open repository with its current
 * workspace, language and user. It is also the model store and the symbol
 * store of that workspace.
 */
public class Store implements MTStore, MTModelStore, MTSymbolStore {

    private volatile MTServer server;
    private volatile Repository repository;
    private volatile Workspace workspace;
    private volatile Language language;
    private volatile User user;
    private final List<MTLanguageListener> languageListeners = new CopyOnWriteArrayList<>();
    private final List<MTModelStoreListener> modelListeners = new CopyOnWriteArrayList<>();
    private final List<MTSymbolStoreListener> symbolListeners = new CopyOnWriteArrayList<>();

    /**
     * Makes the repository current with the workspace, its first language and
     * the user named (the first user if it holds no user of that name).
     */
    synchronized void open(Repository repository, Workspace workspace, String userName) {
        // Always starts on the first language, and throws when the repository has none.
        this.language = repository.getLanguages().get(0);
        this.workspace = workspace;
        // With users "a" and "b" and the name "c", "a" is chosen; a repository with no users makes
        // this throw.
        this.user = repository.getUsers().stream()
                .filter(u -> u.getUserName().equals(userName))
                .findFirst().orElse(repository.getUsers().get(0));
        this.repository = repository;
        // Linking back lets Repository.getCurrentLanguage and Model.save see this store.
        repository.setStore(this);
    }

    synchronized void close() {
        // Only this side is cleared; the repository keeps its store reference, so a later
        // Model.save on it still notifies these listeners.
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
    public Iterable<MTLanguage> getCurrentLanguages() {
        // Throws NullPointerException when no repository is open; findSymbol and the find methods
        // need an open workspace in the same way.
        return new ArrayList<>(repository.getLanguages());
    }

    @Override
    public MTUser getCurrentUser() {
        return user;
    }

    @Override
    public void addLanguageListener(MTLanguageListener listener) {
        languageListeners.add(listener);
    }

    @Override
    public void removeLanguageListener(MTLanguageListener listener) {
        languageListeners.remove(listener);
    }

    @Override
    public MTModelStore getModelStore() {
        return this;
    }

    @Override
    public MTSymbolStore getSymbolStore() {
        return this;
    }

    @Override
    public void addMTModelStoreListener(MTModelStoreListener listener) {
        modelListeners.add(listener);
    }

    @Override
    public void removeMTModelStoreListener(MTModelStoreListener listener) {
        modelListeners.remove(listener);
    }

    @Override
    public void addMTSymbolStoreListener(MTSymbolStoreListener listener) {
        symbolListeners.add(listener);
    }

    @Override
    public void removeMTSymbolStoreListener(MTSymbolStoreListener listener) {
        symbolListeners.remove(listener);
    }

    void fireSymbolChanged(Symbol symbol) {
        for (MTSymbolStoreListener listener : symbolListeners) {
            listener.symbolChanged(symbol, new SymbolChangeEvent(symbol));
        }
    }

    @Override
    public MTSymbol findSymbol(long symbolID) {
        return workspace.findSymbol(symbolID);
    }

    void fireModelChanged(Model model) {
        for (MTModelStoreListener listener : modelListeners) {
            listener.modelChanged(model, new ModelChangeEvent(model));
        }
    }

    @Override
    public void removeModel(MTModelHeader model) {
        Model removed = (Model) model;
        Workspace from = removed.getWorkspace();
        from.removeModel(removed);
        // Saves the repository that owns the model's workspace, which need not be the current one.
        // Listeners are told only after the write, with the model's type, which is null for an
        // unknown type.
        from.getRepository().save();
        for (MTModelStoreListener listener : modelListeners) {
            listener.modelRemoved(removed.getUUID(), removed.getType(), from, from.getRepository());
        }
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        ((Symbol) symbol.expand()).getBreakdowns().add(model.getUUID());
        // The list can hold a model UUID twice if a breakdown is added twice; removeBreakdown's
        // List.remove drops only the first copy.
        repository.save();
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        ((Edge) edge.expand()).getBreakdowns().add(model.getUUID());
        repository.save();
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol) {
        ((Symbol) symbol).getBreakdowns().remove(model.getUUID());
        repository.save();
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteEdge edge) {
        ((Edge) edge).getBreakdowns().remove(model.getUUID());
        repository.save();
    }

    @Override
    public Iterable<MTEdgeHeader> findEdgeHeaders(List<Long> edgeIDs) {
        List<MTEdgeHeader> edges = new ArrayList<>();
        for (Edge edge : workspace.getEdges()) {
            // Results come in workspace order, not in the order of the requested IDs, and IDs that
            // match no edge are skipped.
            if (edgeIDs.contains(edge.getID())) {
                edges.add(edge);
            }
        }
        return edges;
    }

    @Override
    public List<MTSymbol> findSymbols(List<Long> symbolIDs) {
        List<MTSymbol> symbols = new ArrayList<>();
        // Results follow the requested order; unknown IDs are skipped and repeated IDs appear more
        // than once.
        for (Long id : symbolIDs) {
            Symbol symbol = workspace.findSymbol(id);
            if (symbol != null) {
                symbols.add(symbol);
            }
        }
        return symbols;
    }
}
