/*
 * Renders a complete model into a white BufferedImage, using a fixed language and the repository's
 * current color scheme. A renderer may be set. Otherwise render creates the renderer service's
 * default flavor on first use and keeps it for later calls.
 */
package se.pelrabex.mt.shell.renderutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Collections;

import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Renders models as images, in a language.
 */
public class ImageRendererUtil {

    private final RendererService rendererService;
    private final MTRepository repository;
    /**
     * Used for every render until setLanguage replaces it; unlike the modeling view, it doesn't
     * follow the store's current language.
     */
    private MTLanguage language;
    private ModelRenderer<Graphics2D> renderer;

    public ImageRendererUtil(RendererService rendererService, MTRepository repository, MTLanguage language) {
        this.rendererService = rendererService;
        this.repository = repository;
        this.language = language;
    }

    public void setLanguage(MTLanguage language) {
        this.language = language;
    }

    @SuppressWarnings("unchecked")
    public void setRenderer(ModelRenderer renderer) {
        // Stored as ModelRenderer<Graphics2D> unchecked, so it must render to Graphics2D.
        this.renderer = renderer;
    }

    /**
     * @return the model drawn on white, with a margin
     */
    public BufferedImage render(MTCompleteModel model) {
        if (renderer == null) {
            // Created lazily on the first render, so construction needs no renderer.
            renderer = rendererService.createModelRenderer(rendererService.getDefaultFlavor());
        }
        Rectangle bounds = model.getBounds();
        // The image runs from the origin to the model's far edge plus 10 px on the right and
        // bottom, and the model is drawn at its own coordinates without translation. For example,
        // bounds (20,30,400,300) give a 430 by 340 image.
        BufferedImage image = new BufferedImage(bounds.x + bounds.width + 10, bounds.y + bounds.height + 10,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        // TYPE_INT_RGB has no alpha, so the white fill is the visible background behind the model.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderer.setModel(model);
        renderer.setLayers(model.getLayers());
        renderer.setLanguages(Collections.singleton(language));
        renderer.setColorScheme(repository.getCurrentColorScheme());
        renderer.render(g);
        g.dispose();
        return image;
    }
}
