package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspace;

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
        this.repository = repository;
        for (Symbol symbol : symbols) {
            symbol.link(this);
        }
        for (Model model : models) {
            model.link(this);
        }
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
        return null;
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
}
