package se.pelrabex.extensions.store.query;

/**
 * A query on a workspace.
 */
public interface MTQuery {

    enum SortColumn {
        TITLE
    }

    MTSymbolQuery symbols();
}
