package se.pelrabex.extensions.store;

import java.util.List;

public interface MTWorkspace extends MTWorkspaceHeader {

    List<MTModelHeader> findModelHeaders();
}
