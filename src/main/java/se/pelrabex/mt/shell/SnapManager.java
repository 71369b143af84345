package se.pelrabex.mt.shell;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteModel;

/**
 * The models whose open views snap to the shell's grid.
 */
public class SnapManager {

    private final Set<MTCompleteModel> snapping = Collections.newSetFromMap(new IdentityHashMap<>());

    public void addSnap(MTCompleteModel model) {
        snapping.add(model);
    }

    public boolean isSnapping(MTCompleteModel model) {
        return snapping.contains(model);
    }

    /**
     * Forgets the model, once its view is closed.
     */
    public void removeSnap(MTCompleteModel model) {
        snapping.remove(model);
    }
}
