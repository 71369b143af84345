/*
 * One object acts as the query, the symbol query and the result: each step returns this and
 * changes a single found list, so the calls run in the order selectAll, filters, sort, execute.
 * found starts empty, so filtering or executing before selectAll yields nothing. selectAll copies
 * the workspace's live symbol list, so later workspace changes do not alter a selection already
 * made.
 */
package se.pelrabex.mt.store;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A query for the symbols of a workspace, and its result.
 */
class SymbolQuery implements MTQuery, MTSymbolQuery, MTQueryResult {

    private final List<Symbol> all;
    private List<Symbol> found = new ArrayList<>();

    SymbolQuery(List<Symbol> all) {
        this.all = all;
    }

    @Override
    public MTSymbolQuery symbols() {
        return this;
    }

    @Override
    public MTSymbolQuery selectAll() {
        found = new ArrayList<>(all);
        return this;
    }

    @Override
    public MTSymbolQuery withTypes(SymbolType... types) {
        // Keeps only the symbols whose type equals one of the given types; with no types given,
        // every symbol is removed.
        found.removeIf(symbol -> !Arrays.asList(types).contains(symbol.getType()));
        return this;
    }

    @Override
    public MTSymbolQuery withPattern(String pattern, MTLanguage language, boolean caseSensitive, boolean contains) {
        // For a case-insensitive match, both the pattern and each title are lower-cased in the
        // default locale. A missing title counts as empty, so it matches only an empty pattern.
        String wanted = caseSensitive ? pattern : pattern.toLowerCase();
        found.removeIf(symbol -> {
            String title = symbol.getTitle(language) == null ? "" : symbol.getTitle(language);
            title = caseSensitive ? title : title.toLowerCase();
            return contains ? !title.contains(wanted) : !title.startsWith(wanted);
        });
        return this;
    }

    @Override
    public MTSymbolQuery sort(SortColumn column, boolean ascending, MTLanguage language, Locale locale) {
        // String.valueOf turns a missing title into the text "null", which the locale's collator
        // then sorts like any other title.
        Comparator<Symbol> byTitle = Comparator.comparing(symbol -> String.valueOf(symbol.getTitle(language)),
                Collator.getInstance(locale));
        found.sort(ascending ? byTitle : byTitle.reversed());
        return this;
    }

    @Override
    public MTQueryResult execute() {
        return this;
    }

    @Override
    public <T> Collection<T> getHeaderIterator(Class<T> cls) {
        List<T> headers = new ArrayList<>();
        // cls.cast throws ClassCastException unless Symbol is an instance of the requested class.
        found.forEach(symbol -> headers.add(cls.cast(symbol)));
        return headers;
    }
}
