package se.pelrabex.extensions.store.query;

import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A query for symbols; each step gives the query narrowed or sorted.
 */
public interface MTSymbolQuery {

    MTSymbolQuery selectAll();

    MTSymbolQuery withTypes(SymbolType... types);

    /**
     * @param caseSensitive false to match regardless of case
     * @param contains false to match the beginning of titles only
     */
    MTSymbolQuery withPattern(String pattern, MTLanguage language, boolean caseSensitive, boolean contains);

    MTSymbolQuery sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale);

    MTQueryResult execute();
}
