package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;

public interface MTWorkspace extends MTWorkspaceHeader {

    List<MTModelHeader> findModelHeaders();

    MTQuery createQuery();

    /**
     * Makes an empty model of the type in the workspace.
     */
    MTCompleteModel createModel(ModelType type, String uuid);

    /**
     * @return the model with the reference id, or null
     */
    MTModelHeader findModelByReferenceID(String referenceID);

    /**
     * @return the model with the prefix, or null
     */
    MTModelHeader findModelByPrefix(String prefix);
}
