package se.pelrabex.extender;

import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The type of a symbol whose type no registered extension defines. It has one
 * variant, so that a variant can always be found.
 */
public class UnknownSymbolType implements SymbolType, SymbolVariant {

    private final String typeID;

    public UnknownSymbolType(String typeID) {
        this.typeID = typeID;
    }

    @Override
    public String getID() {
        return typeID;
    }

    @Override
    public String getName() {
        return typeID;
    }

    @Override
    public List<SymbolVariant> getVariants() {
        return Collections.singletonList(this);
    }
}
