/*
 * Builds Swing list models of symbol search results whose rows fill in lazily. create picks the
 * matching symbol ids up front, either by filtering a draft model's own symbols or by running a
 * title-sorted query on the store's current workspace, and wraps them in a SymbolListModel. That
 * model returns null for a row until a background LoadThread has resolved its id through the
 * shared ResultCache, then announces the row on the Swing event thread. ResultCache holds soft
 * references to SearchMatch objects, follows symbol store events, and is emptied whenever a
 * language is added, removed or switched.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;

/**
 * One ResultCache is shared by every list model this factory creates, so a match built for one
 * search is reused by later ones until it is cleared or collected.
 */
public class SearchMatchListFactory {

    
    /**
     * Resolved once when the class loads; used only for the text a model returns when it holds no
     * ids.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().
                                                                                                getLanguageBundle();
    private final ResultCache resultCache;
    private final QueryCache queryCache;
    
    /**
     * Both arguments are checked here because the caches and listeners built below keep them; a
     * null store or icon factory throws IllegalArgumentException instead of failing later.
     */
    public SearchMatchListFactory(
                                                            MTStore store,
                                                            DrawableIconFactory factory) {
        if (store == null) {
            throw new IllegalArgumentException(
                                                            "store can not be null");
        }
        if(factory == null) {
            throw new IllegalArgumentException(
                                                            "drawable icon factory can not be null");
        }
        this.resultCache = new ResultCache(store, factory);
        this.queryCache = new QueryCache(store);
        
        // Adding, removing or switching a language empties the result cache so matches are rebuilt
        // on next access; edits to a language leave it untouched. Lists already handed out keep
        // the rows they have loaded.
        store.addLanguageListener(new MTLanguageListener() {
            @Override
            public void languageAdded(MTLanguage language) {
                clear();
            }

            @Override
            public void languageEdited(MTLanguage language) {
                // not relevant for results
            }

            @Override
            public void languageRemoved(MTLanguage language) {
                clear();
            }

            @Override
            public void languageChanged(
                                                            MTLanguage oldLanguage,
                                                            MTLanguage newLanguage) {
                clear();
            }
        });
    }
    
    
    /**
     * Draft models are searched in memory from their own symbol list, so ids come in the order
     * getSymbols yields them rather than sorted; any other workflow state goes through a store
     * query. The returned model has one row per id.
     */
    public ListModel create(
                                                        MTCompleteModel model,
                                                        SymbolType type,
                                                        String title) {
        if(model.getWorkflowState() == WorkflowState.DRAFT) {
            return new SymbolListModel(
                                                            resultCache,
                                                            queryCache.getFromModel(model, type, title));
        }
        return new SymbolListModel(
                                                        resultCache,
                                                        queryCache.getFromCacheOrLoad(
                                                                                                        type, title));
        
    }
    
    /**
     * Drops only the cached SearchMatch objects; models already created keep their loaded rows and
     * go on sharing the emptied cache.
     */
    public void clear() {
        this.resultCache.clear();
    }
    
    /**
     * Looks up the ids of the symbols matching a search.
     */
    private static class QueryCache {
        
        private final MTStore store;
        
        
        public QueryCache(MTStore store) {
            this.store = store;
        }
        
        
        /**
         * Keeps symbols whose type equals the requested one and, when title is not null, whose
         * title contains it ignoring case, so "Gate" matches "Main gate B". A null title keeps
         * every symbol of the type, and so does an empty one, since every string contains the
         * empty string.
         */
        public List<Long> getFromModel(
                                                        MTCompleteModel model,
                                                        SymbolType type,
                                                        String title) {
            return model.getSymbols().stream()
                                    .filter(
                                            symbol -> symbol.getType().equals(type) && 
                                                             (title == null ||
                                                                    symbol.getTitle().toLowerCase().contains(title.toLowerCase())))
                                    .map(symbol -> symbol.getID())
                                    .collect(Collectors.toList());
        }
        
        /**
         * Builds and runs a new query on every call against the store's current workspace and
         * language: all symbols of the type, narrowed by the title pattern only when title is
         * non-empty, sorted by title with the default locale, and reduced to their header ids.
         */
        public List<Long> getFromCacheOrLoad(
                                                        SymbolType type,
                                                        String title) {
            MTLanguage language = store.getCurrentLanguage();
            MTSymbolQuery query = store.getCurrentWorkspace().createQuery().symbols();
            query = query.selectAll();
            query = query.withTypes(type);
            if(title != null && !title.isEmpty()) {
                query = query.withPattern(title, language, false, true);
            }
            query = query.sort(
                                            MTQuery.SortColumn.TITLE,
                                            true,
                                            language,
                                            Locale.getDefault());

            
            return query.execute().getHeaderIterator(MTSymbolHeader.class)
                                    .stream().map(MTNamedObject::getID)
                                    .collect(Collectors.toList());
        }
    }
    
    /**
     * Result cache for all search results, that is 
     * SearchMatch objects.
     */
    private static class ResultCache {
        
        // store is used to load symbols
        private final MTStore store;
        // use soft references to help gc
        private final Map<Long, SoftReference<SearchMatch>> cache = 
                                                                                                                new HashMap<>();
        private final DrawableIconFactory iconFactory;
        /**
         * Every match icon is drawn at 16 by 16 pixels.
         */
        private static final Dimension iconSize = new Dimension(16, 16);
        
        
        
        
        /**
         * The store listener runs on whatever thread the store fires from, so every cache change
         * inside it takes the same ResultCache lock the public methods hold.
         */
        public ResultCache(MTStore store, DrawableIconFactory iconFactory) {
            this.store = store;
            this.iconFactory = iconFactory;
            store.getSymbolStore()
                    .addMTSymbolStoreListener(
                                                            new MTSymbolStoreAdapter() {
                @Override
                public void symbolChanged(
                                                                MTSymbol symbol,
                                                                SymbolChangeEvent event) {
                    // A changed symbol is rebuilt only if it is already cached, so edits to
                    // symbols no list has asked for cost nothing; the new match replaces the old
                    // one under the same id.
                    synchronized(ResultCache.this) {
                        if(cache.containsKey(symbol.getID())) {
                            cache.remove(symbol.getID());
                            add(symbol);
                        }
                    }
                }

                @Override
                public void symbolRemoved(
                                                                MTSymbol symbol,
                                                                MTWorkspace workspace,
                                                                MTRepository repo) {
                    // Removals and additions from other workspaces are ignored, as the queries
                    // only run against the current workspace.
                    if(workspace.equals(store.getCurrentWorkspace())) {
                        synchronized(ResultCache.this) {
                            cache.remove(symbol.getID());
                        }
                    }
                }

                @Override
                public void symbolAdded(
                                                                MTSymbol symbol,
                                                                MTWorkspace workspace,
                                                                MTRepository repo) {
                    // An added symbol is built and cached right away, before any list asks for it.
                    if(workspace.equals(store.getCurrentWorkspace())) {
                        synchronized(ResultCache.this) {
                            add(symbol);
                        }
                    }
                }

            });
        }
        
        public synchronized void clear() {
            this.cache.clear();
        }
        
        /**
         * Returns the cached match, or builds one from the symbol store; the result is null only
         * when the store has no symbol with that id, and that null is not cached, so each later
         * call looks the symbol up again.
         */
        public synchronized SearchMatch getFromCacheOrLoad(long id) {
            SearchMatch result = getFromCache(id);
            if(result == null) {
                result = load(id);
            }
            return result;
        }
        
        /**
         * A soft reference whose match the collector has already cleared is removed, so the map
         * keeps no empty entries and the caller falls through to load.
         */
        private synchronized SearchMatch getFromCache(long id) {
            SoftReference<SearchMatch> ref = cache.get(id);
            SearchMatch result = ref != null ? ref.get() : null;
            if(ref != null && result == null) {
                // remove softref but content already cleaned up
                cache.remove(id);
            }
            return result;
        }
        
        
        private synchronized SearchMatch load(long id) {
            MTSymbol symbol = store.getSymbolStore().findSymbol(id);
            if(symbol != null) {
                return add(symbol);
            } 
            return null;
        }
        
        /**
         * Not synchronized itself; every caller already holds the ResultCache lock, either through
         * the synchronized load or the listener blocks. A second add for the same id replaces the
         * earlier entry.
         */
        private SearchMatch add(MTSymbol symbol) {
            Icon icon = iconFactory.createDrawableIcon(symbol.getVariant(), iconSize);
            SearchMatch result = new SearchMatch(symbol, icon);
            cache.put(symbol.getID(), new SoftReference<>(result));
            return result;
        }
    }
    
    
    /**
     * A ListModel whose size is fixed by the id list given at construction and whose rows are
     * SearchMatch objects filled in by one worker thread at a time.
     */
    private static class SymbolListModel implements ListModel {

        // list size is given by search
        // result
        // but since we don't know whether
        // the result list contains any symbols
        // (it could be all be null)
        // we keep track of which one
        // we actually loaded
        private final List<Long> symbolIDs;
        /**
         * Parallel to symbolIDs: slot i holds the match for the id at i, or null until loaded, so
         * its size always equals getSize().
         */
        private final List<SearchMatch> loadedSymbols = new ArrayList<>();
        /**
         * Indices the worker has claimed; an index enters when the worker takes it off the queue,
         * before its match is fetched, and is never removed, so a row whose symbol is missing
         * stays null and is not requested again.
         */
        private final Set<Integer> indexOfLoadedSymbols = 
                                                                                                        new HashSet<>();
        // worker thread (lazy init)
        private final List<Integer> indicesToLoad = 
                                                                                                        Collections.synchronizedList(new ArrayList<>());
        /**
         * Read and written only under the indicesToLoad monitor; the worker sets it to null when
         * it exits idle, and load replaces it when null or no longer alive.
         */
        private LoadThread loadingThread = null;
        // load from cache
        private final ResultCache cache;
        
        private final EventListenerList listeners = new EventListenerList();
        
        
        
        /**
         * Fills loadedSymbols with one null per id so rows can be set by index in any order.
         */
        public SymbolListModel(ResultCache cache, List<Long> ids) {
            this.cache = cache;
            this.symbolIDs = ids;
            for(int i = 0; i < ids.size(); i++) {
                loadedSymbols.add(null);
            }
        }

        @Override
        public int getSize() {
            return this.symbolIDs.size();
        }

        @Override
        public Object getElementAt(int index) {
            // True only when there are no ids; the list then reports size 0 and returns this
            // localized "Nothing" string for any index asked.
            if(loadedSymbols.isEmpty()) {
                return langBundle.getString("Nothing");
            }
            SearchMatch row = loadedSymbols.get(index);
            // A row not loaded yet returns null now and queues its index once; the worker later
            // sets the slot and fires a change so the view asks again.
            if(row == null) {
                if(!isLoadedOrLoading(index)) {
                    load(index);
                }
                return null;
            }
            return row;
        }
        
        /**
         * Both tests run under the queue's monitor, so the worker cannot move an index from the
         * queue to the loaded set between them.
         */
        private boolean isLoadedOrLoading(int index) {
            synchronized (indicesToLoad) {
                if(indicesToLoad.contains(index)) {
                    return true;
                }
                if(indexOfLoadedSymbols.contains(index)) {
                    return true;
                }
                return false;
            }
        }
        
        /**
         * Queues the index and wakes a worker waiting in wait(1000); a new worker is started when
         * none exists or the last one has ended, for example after an exception. Doing this under
         * the monitor the worker exits under means a request cannot slip in after the worker's
         * last empty check without a new worker starting.
         */
        private void load(int index) {
            synchronized (indicesToLoad) {
                indicesToLoad.add(index);
                indicesToLoad.notify();
                if(loadingThread == null || !loadingThread.isAlive()) {
                    loadingThread = new LoadThread();
                    loadingThread.start();
                }
            }
        }

        @Override
        public void addListDataListener(ListDataListener l) {
            listeners.add(ListDataListener.class, l);
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            listeners.remove(ListDataListener.class, l);
        }
        
        
        /**
         * Sends a CONTENTS_CHANGED event starting at index to every registered listener; it is
         * reached only through invokeLater in loadSymbol, so it runs on the Swing event thread.
         */
        private void fireAdded(int index) {
            ListDataEvent evt =
                    new ListDataEvent(this,
                                                            ListDataEvent.CONTENTS_CHANGED,
                                                            index,
                                                            index + 1);
            for(ListDataListener l :
                    listeners.getListeners(ListDataListener.class)) {
                l.contentsChanged(evt);
            }
        }
        
        /**
         * Takes batches of up to four indices from the queue, resolves them outside the monitor,
         * and ends after about a second with nothing queued.
         */
        private class LoadThread extends Thread {
            
            @Override
            public void run() {
                try {
                    while(true) {
                        
                        List<Integer> indices = new ArrayList<>();
                        
                        synchronized(indicesToLoad) {
                            
                            // wait for trigger
                            if(indicesToLoad.isEmpty()) {
                                // load's notify cuts this wait short; on timeout with an empty
                                // queue the worker clears loadingThread and returns while still
                                // holding the monitor, so load cannot see a stale live worker.
                                indicesToLoad.wait(1000);
                                if(indicesToLoad.isEmpty()) {
                                    // a later load starts a new worker
                                    loadingThread = null;
                                    return;
                                }
                            }
                            // between 1 and 4, tweakable
                            while(!indicesToLoad.isEmpty() && indices.size() < 4) {
                                // Takes from the end of the queue so the latest requests are
                                // served first, and inserts each at the front of the batch so the
                                // batch keeps request order: a queue of 3, 7, 9, 12, 15 gives the
                                // batch 7, 9, 12, 15 and leaves 3 queued.
                                int index = indicesToLoad.remove(
                                                                        indicesToLoad.size() - 1);
                                if(indexOfLoadedSymbols.add(index)) {
                                    // only indices not loaded before
                                    indices.add(0, index);
                                }
                            }
                        }
                        
                        // Loading runs without the monitor so getElementAt and load are not
                        // blocked while symbols are fetched and icons drawn.
                        for(int index : indices) {
                            loadSymbol(index);
                        }
                        
                        
                    }
                    
                } catch(InterruptedException e) {
                    // An interrupt ends the worker quietly; any other exception is logged and also
                    // ends it, leaving loadingThread set but not alive, which load replaces on the
                    // next request.
                    return;
                } catch(Exception ex) {
                    Logger.getLogger(LoadThread.class.getName())
                                            .log(Level.SEVERE, null, ex);
                }
            }
            
            private void loadSymbol(int index) {
                // The slot is written on the worker thread and the change event is then posted to
                // the Swing event thread, where the list reads the new row.
                long id = symbolIDs.get(index);
                // load and store
                SearchMatch result = cache.getFromCacheOrLoad(id);
                loadedSymbols.set(index, result);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        SymbolListModel.this.fireAdded(index);
                    }
                    
                });
            }
            
        }
    }
}
