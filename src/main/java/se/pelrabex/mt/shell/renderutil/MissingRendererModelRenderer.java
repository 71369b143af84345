/*
 * Draws one gray line of text in place of a model, read once from the resource bundle. Every
 * setter accepts its argument and ignores it, so callers can make the same calls as on a real
 * renderer and render still shows only the message.
 */
package se.pelrabex.mt.shell.renderutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The model renderer while no renderer service is registered: it says that
 * the model can't be drawn.
 */
public class MissingRendererModelRenderer implements ModelRenderer<Graphics2D> {

    private final String message;

    public MissingRendererModelRenderer(ResourceBundle bundle) {
        // getString throws if the bundle lacks the key, so a missing text fails when the renderer
        // is built, not when it draws.
        message = bundle.getString("MissingRendererModelRenderer.message");
    }

    @Override
    public void render(Graphics2D g) {
        g.setColor(Color.GRAY);
        // drawString puts the text baseline at y, so y = 20 keeps the glyphs below the top edge
        // and x = 10 gives a small left margin.
        g.drawString(message, 10, 20);
    }

    @Override
    public void setModel(MTCompleteModel model) {
    }

    @Override
    public void setLayers(Collection<MTCompleteLayer> layers) {
    }

    @Override
    public void setLanguages(Collection<MTLanguage> languages) {
    }

    @Override
    public void setColorScheme(MTColorScheme colorScheme) {
    }

    @Override
    public void setDecorators(List<ModelDecorator> decorators) {
    }

    @Override
    public void setAttribute(String key, Object value) {
    }
}
