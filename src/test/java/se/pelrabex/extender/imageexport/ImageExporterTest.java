/*
 * Tests that the PNG and EPS exporters draw only the layers named in the "visibleLayers" property.
 * The first model of an installed demo is loaded once into the static field model, all tests share
 * it, and the framework is closed after the class. The two constants are compared against the
 * layer type UUID of the model's layers, and the image size and the EPS text length show which
 * layers were drawn.
 */
package se.pelrabex.extender.imageexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import galvovan.Program;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;

/**
 * The exporters draw the layers the properties ask for.
 */
public class ImageExporterTest {

    /**
     * Layer type UUIDs of the demo model, matched against getLayerType().getUUID() in uuids().
     */
    private static final String MAIN_LAYER = "6f1d2c7e-3a40-4a55-9d0e-5b1f0c2a7e11";
    private static final String NOTES_LAYER = "c2b7d9e1-5f38-4a0b-9c64-1d2e3f4a5b33";

    private static MTCompleteModel model;

    @BeforeClass
    public static void open() throws Exception {
        Program program = new Program();
        program.installDemo("Demo");
        program.openHere("Demo");
        model = ExtensionFramework.getStore().getCurrentWorkspace().findModelHeaders().get(0).load();
    }

    @AfterClass
    public static void close() {
        ExtensionFramework.close();
    }

    /**
     * Maps the layers to their layer type UUIDs in iteration order, so that layer lists can be
     * compared as lists of strings.
     */
    private static List<String> uuids(Iterable<MTCompleteLayer> layers) {
        List<String> result = new ArrayList<>();
        layers.forEach(layer -> result.add(layer.getLayerType().getUUID()));
        return result;
    }

    @Test
    public void visibleLayersAreTheNamedOnesAndTheBackground() {
        PNGImageExporter exporter = new PNGImageExporter();
        // When the "visibleLayers" entry is missing, or present but empty, all three layers of the
        // model count as visible.
        assertEquals(3, exporter.getVisibleLayers(model, Map.of()).size());
        assertEquals(3, exporter.getVisibleLayers(model, Map.of("visibleLayers", "")).size());
        // A colon separates the layer UUIDs, and "unknown" matches no layer so it is dropped.
        // NOTES_LAYER comes back as well although it is not named, which is the background the
        // test name refers to.
        assertEquals(List.of(MAIN_LAYER, NOTES_LAYER),
                uuids(exporter.getVisibleLayers(model, Map.of("visibleLayers", MAIN_LAYER + ":unknown"))));
    }

    @Test
    public void pngIsTheSizeOfTheVisibleLayers() throws Exception {
        MTStore store = ExtensionFramework.getStore();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // An empty Properties object draws every layer, which gives an image of 570 by 250 pixels.
        new PNGImageExporter().write(model, store.getCurrentLanguage(), all, new Properties());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(all.toByteArray()));
        assertEquals(570, image.getWidth());
        assertEquals(250, image.getHeight());

        Properties properties = new Properties();
        properties.setProperty("visibleLayers", MAIN_LAYER);
        ByteArrayOutputStream main = new ByteArrayOutputStream();
        new PNGImageExporter().write(model, store.getCurrentLanguage(), main, properties);
        image = ImageIO.read(new ByteArrayInputStream(main.toByteArray()));
        assertEquals(570, image.getWidth());
        // Hiding a layer keeps the width but shrinks the height, because the symbol of the hidden
        // layer lies lowest.
        assertTrue("the hidden layer's symbol lies below the others", image.getHeight() < 250);
    }

    /**
     * The EPS bytes are decoded as ISO-8859-1, which maps each byte to one char, so the string
     * length equals the byte count.
     */
    private static String eps(MTLanguage language, Map<String, Object> properties) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new EPSImageExporter().write(model, language, out, properties);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void epsDrawsTheVisibleLayersInTheGivenLanguage() throws Exception {
        List<MTLanguage> languages = new ArrayList<>();
        // Needs at least two languages in the store, and drawing the same model in the first and
        // in the second language must give different EPS text.
        ExtensionFramework.getStore().getCurrentLanguages().forEach(languages::add);
        String all = eps(languages.get(0), Map.of());
        assertNotEquals(all, eps(languages.get(1), Map.of()));
        // Drawing only MAIN_LAYER must give shorter output than drawing every layer.
        assertTrue(eps(languages.get(0), Map.of("visibleLayers", MAIN_LAYER)).length() < all.length());
    }
}
