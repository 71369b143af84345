/*
 * Keeps a live registry of the model, symbol and edge types that OSGi ModelExtension services
 * contribute, keyed by type ID. A service listener and a scan of already registered services both
 * feed registered, which merges an extension's types into three synchronized maps. Unregistering
 * services feed unregistered, which removes those IDs again. After each change the matching
 * copy-on-write list is rebuilt from its map, with symbol types resorted by name, and callers get
 * read-only views of those lists. Lookups by ID return Unknown* placeholder types instead of null.
 */
package se.pelrabex.extender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public class ExtensionsHelperImpl implements ExtensionsHelper {

    
    private final BundleContext ctx;
    /**
     * Collections.synchronizedMap locks on the wrapper itself, so the synchronized(map) blocks
     * below share one lock with the map's own calls. LinkedHashMap keeps first-insertion order,
     * and the rebuilt lists follow that order.
     */
    private final Map<String,ModelType> modelTypeMap;
    private final Map<String,SymbolType> symbolTypeMap;
    private final Map<String,EdgeType> edgeTypeMap;
    /**
     * These lists are cleared and refilled from their maps on every registry change. The exposed*
     * fields are unmodifiable views over them, so callers see each rebuild but cannot change the
     * lists.
     */
    private final List<ModelType> modelTypes;
    private final List<ModelType> exposedModelTypes;
    private final List<SymbolType> sortedSymbolTypes;
    private final List<SymbolType> exposedSortedSymbolTypes;
    private final List<EdgeType> edgeTypes;
    private final List<EdgeType> exposedEdgeTypes;
    
    public ExtensionsHelperImpl(BundleContext ctx) {
        this.ctx = ctx;
        modelTypeMap = Collections.synchronizedMap(new LinkedHashMap<>());
        symbolTypeMap = Collections.synchronizedMap(new LinkedHashMap<>());
        edgeTypeMap = Collections.synchronizedMap(new LinkedHashMap<>());
        modelTypes = new CopyOnWriteArrayList<>();
        exposedModelTypes = Collections.unmodifiableList(modelTypes);
        sortedSymbolTypes = new CopyOnWriteArrayList<>();
        exposedSortedSymbolTypes = Collections.unmodifiableList(sortedSymbolTypes);
        edgeTypes = new CopyOnWriteArrayList<>();
        exposedEdgeTypes = Collections.unmodifiableList(edgeTypes);
        try {
            // The listener is added before existing services are enumerated, so a service
            // registered in between is not missed. A service seen by both paths only re-puts the
            // same IDs. The filter limits events to services registered under the ModelExtension
            // interface.
            ctx.addServiceListener(e -> {
                if (e.getType() == ServiceEvent.REGISTERED) {
                    ModelExtension extension = (ModelExtension) ctx.getService(
                                            e.getServiceReference());
                    registered(extension);
                } else if (e.getType() == ServiceEvent.UNREGISTERING) {
                    ModelExtension extension = (ModelExtension) ctx.getService(
                                            e.getServiceReference());
                    unregistered(extension);
                }
                
            }, "(objectClass=" + ModelExtension.class.getName() + ")");
        } catch (InvalidSyntaxException ex) {
            // will not happen
        }
        // Picks up extensions that were registered before this helper existed, since the listener
        // only reports later events.
        for (ModelExtension ext : getServices(ModelExtension.class)) {
            registered(ext);
        }
    }
    
    /**
     * Merges each of the extension's types into its map. An ID that is already present gets the
     * newer type but keeps its original position in the LinkedHashMap. Each list is refilled
     * inside the same lock, so two concurrent updates cannot interleave their rebuilds.
     */
    private void registered(ModelExtension extension) {
        synchronized(modelTypeMap) {
            for (ModelType modelType : extension.getModelTypes()) {
                modelTypeMap.put(modelType.getID(), modelType);
            }
            modelTypes.clear();
            modelTypes.addAll(modelTypeMap.values());
        }
        synchronized(symbolTypeMap) {
            for (SymbolType symbolType : extension.getSymbolTypes()) {
                symbolTypeMap.put(symbolType.getID(), symbolType);
            }
            sortedSymbolTypes.clear();
            sortedSymbolTypes.addAll(symbolTypeMap.values());
            // Symbol types are ordered by name ignoring case, for example "arrow", "Box",
            // "circle", whatever the registration order.
            sortedSymbolTypes.sort((o1, o2) 
                    -> o1.getName().compareToIgnoreCase(o2.getName()));
        }
        synchronized(edgeTypeMap) {
            for (EdgeType edgeType : extension.getEdgeTypes()) {
                edgeTypeMap.put(edgeType.getID(), edgeType);
            }
            edgeTypes.clear();
            edgeTypes.addAll(edgeTypeMap.values());
        }
    }
    
    /**
     * Drops each of the extension's IDs from the maps, then rebuilds the lists under the same
     * locks and with the same sort as registered.
     */
    private void unregistered(ModelExtension extension) {
        synchronized(modelTypeMap) {
            for (ModelType modelType : extension.getModelTypes()) {
                modelTypeMap.remove(modelType.getID());
            }
            modelTypes.clear();
            modelTypes.addAll(modelTypeMap.values());
        }
        synchronized(symbolTypeMap) {
            for (SymbolType symbolType : extension.getSymbolTypes()) {
                symbolTypeMap.remove(symbolType.getID());
            }
            sortedSymbolTypes.clear();
            sortedSymbolTypes.addAll(symbolTypeMap.values());
            sortedSymbolTypes.sort((o1, o2) 
                    -> o1.getName().compareToIgnoreCase(o2.getName()));
        }
        synchronized(edgeTypeMap) {
            for (EdgeType edgeType : extension.getEdgeTypes()) {
                edgeTypeMap.remove(edgeType.getID());
            }
            edgeTypes.clear();
            edgeTypes.addAll(edgeTypeMap.values());
        }
    }

    @Override
    public BundleContext getContext() {
        return ctx;
    }

    @Override
    public List<ModelType> getModelTypes() {
        return exposedModelTypes;
    }

    @Override
    public List<ModelType> getModelTypes(Collection<String> typeIDs) {
        List<ModelType> types = new ArrayList<>();
        // Holding the map lock for the whole loop makes the batch reflect one registry state. The
        // result has one entry per requested ID, in request order; duplicate IDs repeat and
        // unknown IDs give placeholders.
        synchronized(modelTypeMap) {
            for (String typeID : typeIDs) {
                types.add(getModelType(typeID));
            }
        }
        return types;
    }

    @Override
    public ModelType getModelType(String typeID) {
        ModelType result = modelTypeMap.get(typeID);
        // Never returns null. An unregistered ID yields a new UnknownModelType carrying that ID,
        // created on each call and not stored in the map.
        if (result == null) {
            result = new UnknownModelType(typeID);
        }
        return result;
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        return exposedSortedSymbolTypes;
    }

    @Override
    public List<SymbolType> getSymbolTypes(Collection<String> typeIDs) {
        List<SymbolType> types = new ArrayList<>();
        synchronized(symbolTypeMap) {
            for (String typeID : typeIDs) {
                types.add(getSymbolType(typeID));
            }
        }
        return types;
    }

    @Override
    public SymbolType getSymbolType(String typeID) {
        SymbolType result = symbolTypeMap.get(typeID);
        if (result == null) {
            result = new UnknownSymbolType(typeID);
        }
        return result;
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        return exposedEdgeTypes;
    }

    @Override
    public List<EdgeType> getEdgeTypes(Collection<String> typeIDs) {
        List<EdgeType> types = new ArrayList<>();
        synchronized(edgeTypeMap) {
            for (String typeID : typeIDs) {
                types.add(getEdgeType(typeID));
            }
        }
        return types;
    }

    @Override
    public EdgeType getEdgeType(String typeID) {
        EdgeType result = edgeTypeMap.get(typeID);
        if (result == null) {
            result = new UnknownEdgeType(typeID);
        }
        return result;
    }

    /**
     * Matches the variant ID exactly. When nothing matches, including a null variantID, the type's
     * first variant is returned, so the type needs at least one variant.
     */
    @Override
    public SymbolVariant getSymbolVariant(SymbolType symbolType, String variantID) {
        for (SymbolVariant variant : symbolType.getVariants()) {
            if (variant.getID().equals(variantID)) {
                return variant;
            }
        }
        return symbolType.getVariants().get(0);
    }

    
    @Override
    public <T> List<T> getServices(Class<T> clazz) {
        // Takes a one-off snapshot: the tracker is opened, queried and closed at once, so the
        // returned list does not follow later registrations.
        ServiceTracker tracker = new ServiceTracker(ctx, clazz.getName(), null);
        tracker.open();
        Object[] services = tracker.getServices();
        tracker.close();
        List<T> result = new ArrayList<>();
        // ServiceTracker.getServices returns null when nothing is tracked, which becomes an empty
        // list here. Null entries are skipped and the rest are cast unchecked to T.
        if (services != null) {
            for (Object service : services) {
                if (service != null) {
                    result.add((T)service);
                }
            }
        }
        return result;
    }
}
