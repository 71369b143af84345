package se.pelrabex.extensions.renderer;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Draws a model on a target.
 *
 * @param <T> the class of the target
 */
public interface ModelRenderer<T> {

    void setModel(MTCompleteModel model);

    /**
     * @param layers the layers to draw; vertices of background layers are
     *               always drawn
     */
    void setLayers(Collection<MTCompleteLayer> layers);

    void setLanguages(Collection<MTLanguage> languages);

    void setColorScheme(MTColorScheme colorScheme);

    void setDecorators(List<ModelDecorator> decorators);

    void setAttribute(String key, Object value);

    void render(T target);
}
