package se.pelrabex.mt.shell.modeling;

import java.util.EventObject;

/**
 * A change of a modeling model: its id says which.
 */
public class ModelingModelEvent extends EventObject {

    /** the model was saved or shown in another language */
    public static final int CHANGED = 1;
    /** a symbol of the model was saved */
    public static final int SYMBOL_CHANGED = 2;
    public static final int TITLE_CHANGED = 3;
    public static final int MODEL_REMOVED = 12;

    private final int id;

    public ModelingModelEvent(ModelingModel source, int id) {
        super(source);
        this.id = id;
    }

    public int getID() {
        return id;
    }

    @Override
    public ModelingModel getSource() {
        return (ModelingModel) super.getSource();
    }
}
