/*
 * Owns a workspace's symbols and models and, after loading, links them back to itself so they can
 * reach the repository. Every lookup is a linear scan over these lists. New models take their ids
 * from the repository's nextID, and getLastID reports the highest id held by the workspace, its
 * symbols and its models. createQuery hands the live symbol list to SymbolQuery, which copies it
 * on selectAll.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;

public class Workspace implements MTWorkspace {

    private long id;
    private String title;
    private List<Symbol> symbols = new ArrayList<>();
    private List<Model> models = new ArrayList<>();

    private transient Repository repository;

    Workspace() {
    }

    Workspace(long id, String title) {
        this.id = id;
        this.title = title;
    }

    void link(Repository repository) {
        // Must run after loading and before any symbol or model is used, since both keep only a
        // transient back reference.
        this.repository = repository;
        for (Symbol symbol : symbols) {
            symbol.link(this);
        }
        for (Model model : models) {
            model.link(this);
        }
    }

    /**
     * @return the highest id of the objects of the workspace
     */
    long getLastID() {
        // Starts from the workspace's own id: workspace 5, symbols 7 and 12 and a model whose last
        // id is 9 give 12.
        long last = id;
        for (Symbol symbol : symbols) {
            last = Math.max(last, symbol.getID());
        }
        for (Model model : models) {
            last = Math.max(last, model.getLastID());
        }
        return last;
    }

    Repository getRepository() {
        return repository;
    }

    Symbol findSymbol(long symbolID) {
        for (Symbol symbol : symbols) {
            if (symbol.getID() == symbolID) {
                return symbol;
            }
        }
        // Returns null when no symbol has that id.
        return null;
    }

    List<Symbol> getSymbols() {
        // Returns the live list, so changes to it change the workspace.
        return symbols;
    }

    /**
     * @return the edges of every model
     */
    List<Edge> getEdges() {
        List<Edge> edges = new ArrayList<>();
        for (Model model : models) {
            // The cast assumes every model's edges are this package's Edge objects.
            model.getEdges().forEach(edge -> edges.add((Edge) edge));
        }
        return edges;
    }

    /**
     * @return the models with those UUIDs
     */
    List<MTModelHeader> findModels(List<String> uuids) {
        List<MTModelHeader> found = new ArrayList<>();
        for (Model model : models) {
            if (uuids.contains(model.getUUID())) {
                found.add(model);
            }
        }
        return found;
    }

    void removeModel(Model model) {
        models.remove(model);
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public List<MTModelHeader> findModelHeaders() {
        return new ArrayList<>(models);
    }

    @Override
    public MTQuery createQuery() {
        return new SymbolQuery(symbols);
    }

    @Override
    public MTCompleteModel createModel(ModelType type, String uuid) {
        // The new model is linked and added in memory only; nothing is saved here.
        Model model = new Model(repository.nextID(), uuid, type.getID());
        model.link(this);
        models.add(model);
        return model;
    }

    @Override
    public MTModelHeader findModelByReferenceID(String referenceID) {
        // Returns the first match in model order, or null; a null referenceID throws
        // NullPointerException.
        return models.stream().filter(m -> referenceID.equals(m.getReferenceID())).findFirst().orElse(null);
    }

    @Override
    public MTModelHeader findModelByPrefix(String prefix) {
        return models.stream().filter(m -> prefix.equals(m.getPrefix())).findFirst().orElse(null);
    }
}
