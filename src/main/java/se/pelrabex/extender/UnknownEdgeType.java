package se.pelrabex.extender;

import se.pelrabex.extensions.type.EdgeType;

/**
 * The type of an edge whose type no registered extension defines.
 */
public class UnknownEdgeType implements EdgeType {

    private final String typeID;

    public UnknownEdgeType(String typeID) {
        this.typeID = typeID;
    }

    @Override
    public String getID() {
        return typeID;
    }
}
