/*
 * Declares the program's built-in model extension under a fixed UUID: three model types, five
 * symbol types that each have one variant "DEFAULT", and one edge type "CONNECTION". The lists are
 * built once per instance and returned as they are; Arrays.asList gives fixed-size lists, and
 * singletonList gives immutable ones. Each model type points back to this extension through
 * definedBy.
 */
package se.pelrabex.mt.types;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The model extension of the program itself: the process, product and
 * swimlane models with their symbols, joined by connections.
 */
public class CoreModelExtension implements ModelExtension {

    /**
     * A constant, so the extension keeps the same UUID on every run.
     */
    public static final UUID ID = UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66");

    private final List<ModelType> modelTypes = Arrays.asList(
            new CoreModelType("PROCESS_MODEL", this),
            new CoreModelType("PRODUCT_MODEL", this),
            new CoreModelType("SWIMLANE_MODEL", this));

    private final List<SymbolType> symbolTypes = Arrays.asList(
            new CoreSymbolType("PROCESS", "Process"),
            new CoreSymbolType("ACTIVITY", "Activity"),
            new CoreSymbolType("PROJECT", "Project"),
            new CoreSymbolType("TEXT", "Text"),
            new CoreSymbolType("TOPIC", "Topic"));

    /**
     * Written as a lambda, so EdgeType has exactly one abstract method, which here returns
     * "CONNECTION".
     */
    private final List<EdgeType> edgeTypes = Collections.singletonList(() -> "CONNECTION");

    @Override
    public UUID getUUID() {
        return ID;
    }

    @Override
    public Iterable<ModelType> getModelTypes() {
        return modelTypes;
    }

    @Override
    public Iterable<SymbolType> getSymbolTypes() {
        return symbolTypes;
    }

    @Override
    public Iterable<EdgeType> getEdgeTypes() {
        return edgeTypes;
    }

    /**
     * A model type that is a fixed id plus the extension that declares it.
     */
    private static class CoreModelType implements ModelType {

        private final String id;
        private final ModelExtension extension;

        CoreModelType(String id, ModelExtension extension) {
            this.id = id;
            this.extension = extension;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public ModelExtension definedBy() {
            return extension;
        }
    }

    private static class CoreSymbolType implements SymbolType {

        private final String id;
        private final String name;
        /**
         * Each symbol type instance builds its own single-variant list.
         */
        private final List<SymbolVariant> variants = Collections.singletonList(() -> "DEFAULT");

        CoreSymbolType(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<SymbolVariant> getVariants() {
            return variants;
        }
    }
}
