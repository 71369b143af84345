package se.pelrabex.extensions.type;

import java.util.List;

public interface SymbolType extends Type {

    String getName();

    /**
     * @return the variants of the type, never empty
     */
    List<SymbolVariant> getVariants();
}
