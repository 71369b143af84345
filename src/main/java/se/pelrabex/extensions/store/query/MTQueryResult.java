package se.pelrabex.extensions.store.query;

import java.util.Collection;

public interface MTQueryResult {

    /**
     * @return the objects found that are of the class
     */
    <T> Collection<T> getHeaderIterator(Class<T> cls);
}
