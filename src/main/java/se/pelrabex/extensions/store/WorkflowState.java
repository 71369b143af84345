package se.pelrabex.extensions.store;

/**
 * Where a symbol or model is in its revisions: an approved one is locked.
 */
public enum WorkflowState {
    DRAFT, EDITABLE, APPROVED;

    /**
     * @return the name of the state's 24 pixel icon
     */
    public String getLargeIconName() {
        return "wf_" + name().toLowerCase() + ".png";
    }
}
