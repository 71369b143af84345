package se.pelrabex.extender;

import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Looks up the types that the registered model extensions define.
 */
public interface ExtensionsHelper {

    BundleContext getContext();

    List<ModelType> getModelTypes();

    List<ModelType> getModelTypes(Collection<String> typeIDs);

    /**
     * @return the type, or an UnknownModelType if no extension defines it
     */
    ModelType getModelType(String typeID);

    List<SymbolType> getSymbolTypes();

    List<SymbolType> getSymbolTypes(Collection<String> typeIDs);

    SymbolType getSymbolType(String typeID);

    List<EdgeType> getEdgeTypes();

    List<EdgeType> getEdgeTypes(Collection<String> typeIDs);

    EdgeType getEdgeType(String typeID);

    SymbolVariant getSymbolVariant(SymbolType symbolType, String variantID);

    <T> List<T> getServices(Class<T> clazz);
}
