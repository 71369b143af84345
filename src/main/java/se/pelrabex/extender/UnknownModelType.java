package se.pelrabex.extender;

import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;

/**
 * The type of a model whose type no registered extension defines.
 */
public class UnknownModelType implements ModelType {

    private final String typeID;

    public UnknownModelType(String typeID) {
        this.typeID = typeID;
    }

    @Override
    public String getID() {
        return typeID;
    }

    /**
     * @return null: no extension defines it
     */
    @Override
    public ModelExtension definedBy() {
        return null;
    }
}
