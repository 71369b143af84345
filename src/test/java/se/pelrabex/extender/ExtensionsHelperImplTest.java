/*
 * Tests that the extensions helper resolves model, symbol and edge types by ID through the
 * ModelExtension services that are registered, and falls back to the Unknown types when no
 * extension defines an ID. Before any test runs, a demo is installed and opened with Program, so
 * ExtensionFramework has a workspace store and an OSGi context to work with. All tests share that
 * framework until it is closed after the class. The registration test registers an extension
 * through the framework's context, checks that the helper sees its types, and unregisters it again
 * within the same test.
 */
package se.pelrabex.extender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import galvovan.Program;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Types are looked up through the registered model extensions.
 */
public class ExtensionsHelperImplTest {

    /**
     * Runs once for the class, because the demo workspace must be open before any test reads the
     * store or the helper.
     */
    @BeforeClass
    public static void open() throws Exception {
        Program program = new Program();
        program.installDemo("Demo");
        program.openHere("Demo");
    }

    @AfterClass
    public static void close() {
        // Shuts down the framework that open() started, once all tests of the class have run.
        ExtensionFramework.close();
    }

    @Test
    public void everyObjectOfTheDemoHasACoreType() {
        // Each model header of the current workspace is loaded in full, and none of its model,
        // vertex or edge types may resolve to an Unknown placeholder.
        for (MTModelHeader header : ExtensionFramework.getStore().getCurrentWorkspace().findModelHeaders()) {
            MTCompleteModel model = header.load();
            assertFalse(model.getType() instanceof UnknownModelType);
            for (MTCompleteVertex vertex : model.getVertices()) {
                assertFalse(vertex.getType() instanceof UnknownSymbolType);
            }
            for (MTCompleteEdge edge : model.getEdges()) {
                assertFalse(edge.getType() instanceof UnknownEdgeType);
            }
        }
    }

    @Test
    public void typesNoExtensionDefinesAreUnknown() {
        ExtensionsHelper helper = ExtensionFramework.getExtensionsHelper();
        // An ID that no extension defines still yields a ModelType rather than null: an
        // UnknownModelType that keeps the requested ID.
        ModelType model = helper.getModelType("GONE_MODEL");
        assertTrue(model instanceof UnknownModelType);
        assertEquals("GONE_MODEL", model.getID());
        SymbolType symbol = helper.getSymbolType("GONE_SYMBOL");
        assertTrue(symbol instanceof UnknownSymbolType);
        // For an unknown symbol type, asking for any variant name, here "ANY", gives its first
        // variant.
        assertEquals(symbol.getVariants().get(0), helper.getSymbolVariant(symbol, "ANY"));
        assertTrue(helper.getEdgeType("GONE_EDGE") instanceof UnknownEdgeType);
        // The list form keeps the order of the IDs: "PROCESS" resolves to a known type at index 0,
        // and "GONE" becomes an UnknownSymbolType at index 1.
        assertEquals("PROCESS", helper.getSymbolTypes(List.of("PROCESS", "GONE")).get(0).getID());
        assertTrue(helper.getSymbolTypes(List.of("PROCESS", "GONE")).get(1) instanceof UnknownSymbolType);
    }

    @Test
    public void registeredExtensionGivesItsTypesUntilItIsRemoved() {
        // UnknownModelType serves only as a ready ModelType that carries "EXTRA_MODEL"; assertSame
        // later checks that the helper returns this very instance.
        ModelType modelType = new UnknownModelType("EXTRA_MODEL");
        SymbolVariant variant = () -> "EXTRA_VARIANT";
        SymbolType symbolType = new SymbolType() {
            @Override
            public String getID() {
                return "EXTRA_SYMBOL";
            }

            @Override
            public String getName() {
                return "Extra";
            }

            @Override
            public List<SymbolVariant> getVariants() {
                // The wanted variant is second, so the lookup at the assert below must match by ID
                // rather than return the first variant.
                return List.of(() -> "FIRST", variant);
            }
        };
        EdgeType edgeType = () -> "EXTRA_EDGE";
        ModelExtension extension = new ModelExtension() {
            @Override
            public UUID getUUID() {
                // Gives a new random UUID on every call.
                return UUID.randomUUID();
            }

            @Override
            public Iterable<ModelType> getModelTypes() {
                return Collections.singletonList(modelType);
            }

            @Override
            public Iterable<SymbolType> getSymbolTypes() {
                return Collections.singletonList(symbolType);
            }

            @Override
            public Iterable<EdgeType> getEdgeTypes() {
                return Collections.singletonList(edgeType);
            }
        };
        ExtensionsHelper helper = ExtensionFramework.getExtensionsHelper();
        // The extension is registered through the framework's context with no service properties,
        // and the asserts right after show that the helper sees its types at once.
        ServiceRegistration<ModelExtension> registration = ExtensionFramework.getContext()
                .registerService(ModelExtension.class, extension, null);
        assertSame(modelType, helper.getModelType("EXTRA_MODEL"));
        assertSame(symbolType, helper.getSymbolType("EXTRA_SYMBOL"));
        assertSame(edgeType, helper.getEdgeType("EXTRA_EDGE"));
        assertTrue(helper.getModelTypes().contains(modelType));
        assertSame(variant, helper.getSymbolVariant(symbolType, "EXTRA_VARIANT"));
        // Symbol types come back sorted by name, so the demo's "Activity" sorts first and "Extra"
        // comes right after it.
        assertEquals("symbol types are sorted by name", "Activity", helper.getSymbolTypes().get(0).getName());
        assertEquals("Extra", helper.getSymbolTypes().get(1).getName());
        // A second registration of the same extension contributes the same model type twice, yet
        // getModelTypes must list it only once.
        ServiceRegistration<ModelExtension> again = ExtensionFramework.getContext()
                .registerService(ModelExtension.class, extension, null);
        assertEquals("a type of two extensions is listed once", 1, Collections.frequency(helper.getModelTypes(), modelType));
        again.unregister();

        // After unregistering, each extra ID falls back to its Unknown type and the type lists no
        // longer hold the instances.
        registration.unregister();
        assertTrue(helper.getModelType("EXTRA_MODEL") instanceof UnknownModelType);
        assertTrue(helper.getSymbolType("EXTRA_SYMBOL") instanceof UnknownSymbolType);
        assertTrue(helper.getEdgeType("EXTRA_EDGE") instanceof UnknownEdgeType);
        assertFalse(helper.getModelTypes().contains(modelType));
        assertFalse(helper.getSymbolTypes().contains(symbolType));
    }
}
